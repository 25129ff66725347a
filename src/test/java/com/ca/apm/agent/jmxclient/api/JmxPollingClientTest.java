/*
 * Drives the JMX polling clients end to end against this JVM's platform MBean server. A
 * RecordingAgent captures each reported metric value, and Events listeners log start and stop
 * callbacks. setUp runs once for the class: it sets the remote JMX properties, writes a YAML
 * module with a counter on Poll's Value and a string metric from its echo operation, and registers
 * the Poll bean; tearDown reverses both. Each test builds a client, waits on listener events or
 * recorded values within waitFor's ten-second deadline, and closes the client.
 */
package com.ca.apm.agent.jmxclient.api;

import static org.junit.jupiter.api.Assertions.*;

import com.ca.apm.agent.jmxclient.RecordingAgent;
import com.wily.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.wily.introscope.agent.transformer.dynamic.OverheadMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JmxPollingClientTest {

    private static final String P = "introscope.agent.remotejmx.";
    /**
     * The first four entries pair by index with the values set in setUp. The log level entry is
     * set only by the retry test, but tearDown clears it with the rest.
     */
    private static final String[] PROPS = {P + "atc.enabled", P + "discovery.interval.millis",
            P + "polling.interval.millis", P + "max.connections", "introscope.agent.log.level"};
    /**
     * The '|' inside the name key shows up escaped as x\|y in the reported metric names.
     */
    private static final ObjectName BEAN = name("jmxclienttest:type=Poll,name=x|y");
    private static RecordingAgent agent;
    private static String module;

    /**
     * Standard MBean pairing: Poll implements PollMBean, so JMX exposes an attribute Value and an
     * operation echo.
     */
    public interface PollMBean {
        int getValue();

        String echo(String s);
    }

    public static class Poll implements PollMBean {
        public int getValue() {
            // Constant, so each counter poll records 7.
            return 7;
        }

        public String echo(String s) {
            // The module calls this with the parameter hi, which gives the string metric hi!.
            return s + "!";
        }
    }

    /**
     * Records each callback as "start " or "stop " plus the node's text form, such as start
     * localhost:0. The list is copy-on-write because callbacks arrive on polling threads while the
     * test thread reads it.
     */
    static class Events implements JmxPollingEventListener {
        final List<String> seen = new CopyOnWriteArrayList<String>();

        public void notifyOnPollingStart(JmxNodeInfo n) {
            seen.add("start " + n);
        }

        public void notifyOnPollingStop(JmxNodeInfo n) {
            seen.add("stop " + n);
        }

        void await(String event, int count) throws InterruptedException {
            // Counts matching entries, so await("start a:0", 2) waits for a second start of the
            // same node.
            waitFor(() -> Collections.frequency(seen, event) >= count, event + " x" + count + " in " + seen);
        }
    }

    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        agent = RecordingAgent.install();
        // ATC is disabled, discovery runs every 100 ms, polling every 200 ms, and at most two
        // connections are allowed.
        String[] values = {"false", "100", "200", "2"};
        for (int i = 0; i < values.length; i++) {
            System.setProperty(PROPS[i], values[i]);
        }
        // Both elements match any name key of the Poll type, and the counter's name template fills
        // {type} and {name} from the ObjectName keys. Files.writeString returns the written path,
        // whose text is the module reference passed to JmxMetricInfo.
        module = Files.writeString(dir.resolve("poll.yaml"), "configElements:\n"
                + "  - {objectName: 'jmxclienttest:type=Poll,name=*', attribute: Value, metricType: counter,"
                + " metricName: 'V|{type}|{name}'}\n  - {objectName: 'jmxclienttest:type=Poll,name=*',"
                + " operationName: echo, operationParameters: [hi], metricType: string}\n").toString();
        // Registered once for all tests, so tearDown must unregister it; otherwise a later
        // registration under the same name in this JVM fails.
        ManagementFactory.getPlatformMBeanServer().registerMBean(new Poll(), BEAN);
    }

    @AfterAll
    static void tearDown() throws Exception {
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(BEAN);
        for (String p : PROPS) {
            System.clearProperty(p);
        }
    }

    /**
     * Wraps the checked exception of the ObjectName constructor so the result can initialize a
     * static final field.
     */
    private static ObjectName name(String s) {
        try {
            return new ObjectName(s);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Checks every 20 ms for up to ten seconds, then asserts once more, so a timeout fails with
     * the message what instead of hanging.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), what);
    }

    @Test
    void pollsLocalNodeUntilStoppedAndTellsListeners() throws Exception {
        // The second listener is removed before polling starts, so only events should get
        // callbacks; the final check on removed.seen confirms this.
        JmxPollingClient client = JmxPollingClientFactory.createBasicClient();
        Events events = new Events(), removed = new Events();
        client.addEventListener(events);
        client.addEventListener(removed);
        client.removeEventListener(removed);
        // Resource t plus the module file: metric names get the prefix t, and the node prints as
        // localhost:0.
        JmxNodeInfo node = new JmxNodeInfo("localhost", 0, "s", new JmxMetricInfo("t", "", "", "false", Set.of(module)));
        client.startPolling(node);
        events.await("start localhost:0", 1);
        // The first two counter values must both be 7, read as longs, which shows at least two
        // poll cycles.
        assertEquals(List.of(7L, 7L), agent.await("t|V|Poll|x\\|y", 2).subList(0, 2));
        // The operation metric name is built from the domain, the type, the escaped name and the
        // operation name.
        assertEquals("hi!", agent.await("t|jmxclienttest|Poll|x\\|y:echo", 1).get(0));
        client.stopPolling(node);
        events.await("stop localhost:0", 1);
        assertFalse(client.isPolling(node));
        // Connection status is 1 while connected, then 0 after stopPolling.
        assertEquals(List.of(1L, 0L), agent.await("t:Connection Status", 2));
        assertTrue(removed.seen.isEmpty());
        client.close();
    }

    @Test
    void simpleClientPollsExactlyTheGivenNodesUpToTheLimit() throws Exception {
        SimpleJmxPollingClient client = JmxPollingClientFactory.createSimpleClient();
        Events events = new Events();
        client.addEventListener(events);
        JmxNodeInfo a = new JmxNodeInfo("a", 0), b = new JmxNodeInfo("b", 0), c = new JmxNodeInfo("c", 0);
        client.startPolling(Set.of(a, b));
        // setUp caps connections at two, so c is not added while a and b are configured, as the
        // next assertion expects.
        client.startPolling(c);
        assertEquals(Set.of(a, b), client.getConfigNodes());
        // Metrics of these nodes are prefixed host_port, as in a_0.
        assertFalse(agent.await("a_0|java.lang|Runtime:VmName", 1).isEmpty());
        assertFalse(agent.await("b_0|java.lang|Runtime:VmName", 1).isEmpty());
        // poll replaces the node set: b is kept, a is stopped and c is started.
        client.poll(Set.of(b, c));
        assertEquals(Set.of(b, c), client.getConfigNodes());
        events.await("stop a:0", 1);
        events.await("start c:0", 1);
        ((SimpleJmxPollingClientImpl) client).update(Set.of(a));
        // The update call above also replaces the set: c stops, and a starts for the second time.
        events.await("stop c:0", 1);
        assertEquals(Set.of(a), client.getConfigNodes());
        events.await("start a:0", 2);
        client.close();
        events.await("stop c:0", 1);
        assertTrue(client.getConfigNodes().isEmpty());
    }

    @Test
    void absoluteLowOverheadStopsPollingUntilDefault() throws Exception {
        JmxPollingClient client = JmxPollingClientFactory.createBasicClient();
        Events events = new Events();
        client.addEventListener(events);
        // No metric info is given here, so metrics are prefixed localhost_0.
        client.startPolling("localhost", 0);
        events.await("start localhost:0", 1);
        String metric = "localhost_0|java.lang|Threading:ThreadCount";
        try {
            // Absolute low overhead must stop polling but keep the node configured.
            OverheadAdministrator.setOverheadMode(OverheadMode.ABSOLUTE_LOW);
            events.await("stop localhost:0", 1);
            assertEquals(Set.of(new JmxNodeInfo("localhost", 0)), client.getConfigNodes());
            OverheadAdministrator.setOverheadMode(OverheadMode.DEFAULT);
            // Takes the count seen so far and waits for two more values. For example, with 5
            // recorded it waits for 7, which shows polling resumed under DEFAULT.
            int polls = agent.values(metric).size();
            assertTrue(agent.await(metric, polls + 2).size() > polls + 1);
        } finally {
            // Reset in finally so a failed assertion does not leave later tests in low-overhead
            // mode.
            OverheadAdministrator.setOverheadMode(OverheadMode.DEFAULT);
            client.close();
        }
    }

    @Test
    void retriesRemoteServerUntilUpAndReconnectsWhenItComesBack() throws Exception {
        int port;
        // Binding port 0 picks a free port. Closing the socket leaves nothing listening there, so
        // the first connections fail.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String hostPort = "127.0.0.1:" + port, failed = "JMX Connection Failed to Server " + hostPort;
        // RMI connector URL that looks up jmxrmi in a registry on that port.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + hostPort + "/jmxrmi");
        JmxPollingClient client = JmxPollingClientFactory.createBasicClient();
        Events events = new Events();
        client.addEventListener(events);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Stderr is captured and the log level raised to debug so retry lines can be counted.
        System.setErr(new PrintStream(log, true));
        System.setProperty("introscope.agent.log.level", "debug");
        Registry registry = null;
        JMXConnectorServer server = null;
        try {
            client.startPolling("127.0.0.1", port);
            // split with limit -1 gives one more piece than there are matches, so more than two
            // pieces means at least two DEBUG failure lines.
            waitFor(() -> log.toString().split("\\[DEBUG\\] \\[RemoteJMX\\] " + failed, -1).length > 2, "retries");
            // Two pieces means exactly one ERROR line: after the first failure, retries are
            // expected only at debug level.
            assertEquals(2, log.toString().split("\\[ERROR\\] \\[RemoteJMX\\] " + failed, -1).length);
            System.clearProperty("introscope.agent.log.level");
            // The registry must exist on the port before the connector server can bind jmxrmi in
            // it.
            registry = LocateRegistry.createRegistry(port);
            server = JMXConnectorServerFactory.newJMXConnectorServer(url, null, ManagementFactory.getPlatformMBeanServer());
            server.start();
            events.await("start " + hostPort, 1);
            assertFalse(agent.await("127.0.0.1_" + port + "|java.lang|Threading:ThreadCount", 1).isEmpty());
            // Stopping the server must end polling. A new server on the same URL must then bring a
            // second start without another startPolling call.
            server.stop();
            events.await("stop " + hostPort, 1);
            server = JMXConnectorServerFactory.newJMXConnectorServer(url, null, ManagementFactory.getPlatformMBeanServer());
            server.start();
            events.await("start " + hostPort, 2);
        } finally {
            System.setErr(err);
            System.clearProperty("introscope.agent.log.level");
            client.close();
            if (server != null) {
                server.stop();
            }
            if (registry != null) {
                // Unexporting the registry releases its port.
                UnicastRemoteObject.unexportObject(registry, true);
            }
        }
    }
}

/*
 * Runs BeanConfiguration against the platform MBean server, using dynamic test beans and module
 * files written to a temp folder, and checks the metrics the recording agent received. Tests cover
 * modules from a file, from folders and from built-in names; attribute reads and operation calls
 * with converted parameters; auto-configuration by whitelist merged with modules; endpoint beans
 * through a full polling client; per-node custom bean config; and reloading on a sync interval or
 * soft sync. Beans go through reg so tearDown can unregister them and stop the scheduler.
 */
package com.ca.apm.agent.jmxclient.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.jmxclient.RecordingAgent;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class BeanConfigurationTest {

    private static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();
    /**
     * Prefix of the soft sync system properties; tearDown clears both so one test's settings do
     * not leak into the next.
     */
    private static final String SOFT = "introscope.agent.remotejmx.softsync.";
    /**
     * A new recording agent is installed for each test instance, so each test reads only its own
     * metrics.
     */
    private final RecordingAgent agent = RecordingAgent.install();
    /**
     * Two threads back the test TaskExecutor, and tearDown shuts them down after every test.
     */
    private final ScheduledExecutorService ses = Executors.newScheduledThreadPool(2);
    private final List<ObjectName> names = new ArrayList<>();
    @TempDir
    Path dir;

    private final TaskExecutor executor = new TaskExecutor() {
        // Fixed-rate tasks here start with no initial delay.
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable t, long period, TimeUnit u) {
            return ses.scheduleAtFixedRate(t, 0, period, u);
        }

        public ScheduledFuture<?> scheduleAtFixedRate(Runnable t, long delay, long period, TimeUnit u) {
            // With a 50 ms interval, the first reload therefore fires after 50 ms.
            return ses.scheduleAtFixedRate(t, period, period, u); // soft sync's 1 minute delay cut short
        }

        public ScheduledFuture<?> schedule(Runnable t, long delay, TimeUnit u) {
            return ses.schedule(t, delay, u);
        }

        public Future<?> submit(Runnable t) {
            return ses.submit(t);
        }
    };

    @AfterEach
    void tearDown() throws Exception {
        ses.shutdownNow();
        System.clearProperty(SOFT + "enabled");
        System.clearProperty(SOFT + "interval.millis");
        for (ObjectName n : names) {
            // Frees every name registered through reg so later tests can register the same object
            // names again.
            MBS.unregisterMBean(n);
        }
    }

    @Test
    void readsModulesFromFileFolderAndJarAndSkipsAMissingOne() throws Exception {
        // Count is a Long, so the attribute's declared type is java.lang.Long.
        reg("t5:type=F", new Bean().att("Count", 1L));
        List<String> modules = new ArrayList<>(List.of("jvm", "memory", "nope"));
        for (String file : new String[] {"f.yml", "a/jmx.yml", "b/jmx.yaml"}) {
            Files.createDirectories(dir.resolve(file).getParent());
            // Each file holds one element on the same bean, with metricName set to the path's
            // first letter, so the three sources report the separate metrics r|f, r|a and r|b.
            modules.add(write(file, "  - {objectName: \"t5:type=F\", attribute: Count, metricType: counter, metricName: "
                    + file.charAt(0) + "}\n"));
        }
        // "nope" names no module, and the other modules are still expected to load; two polls give
        // each metric two values.
        Map<String, List<Object>> m = poll(node("", modules.toArray(new String[0])), 2);
        for (String n : new String[] {"r|f", "r|a", "r|b"}) {
            assertEquals(List.of(1L, 1L), m.get(n));
        }
        // Two elements for the same bean and attribute, differing only in case, are read as one
        // element.
        assertEquals(1, ConfigurationReader.readModuleConfig(new String[] {write("c.yaml", "  - {objectName: \"t5:type=F\", "
                + "attribute: Count}\n  - {objectName: \"T5:TYPE=F\", attribute: count}\n")}).size());
        // Every element of the built-in jvm and memory modules must have produced some metric
        // ending in ":" plus its attribute.
        for (BeanConfigElement e : ConfigurationReader.readModuleConfig(new String[] {"jvm", "memory"})) {
            assertTrue(m.keySet().stream().anyMatch(k -> k.endsWith(":" + e.getAttribute())), e.toString());
        }
    }

    @Test
    void readsAttributesAndInvokesOperationsWithParametersOnEveryNamedBean() throws Exception {
        for (String n : new String[] {"a", "b", "c"}) {
            // show takes a String, a List, a String array, a long, a long array and a boolean and
            // echoes them joined by "/", which exposes how each configured parameter string was
            // converted.
            reg("t5:type=Q,name=" + n, new Bean().att("Count", 2L).op("show", p -> p[0] + "/" + p[1] + "/"
                    + Arrays.toString((String[]) p[2]) + "/" + p[3] + "/" + Arrays.toString((long[]) p[4]) + "/" + p[5],
                    "java.lang.String", "java.util.List", "[Ljava.lang.String;", "long", "[J", "boolean"));
        }
        // name=a|b applies the operation to beans a and b only, and {name} in metricName is
        // replaced by that key property, e.g. r|a:full.
        String op = "  - {objectName: \"t5:type=Q,name=a|b\", operationName: show, metricType: string, metricName: \"{name}:";
        Map<String, List<Object>> m = poll(node("", write("q.yaml",
                "  - {objectName: \"t5:type=Q,name=*\", attribute: Count, metricType: counter}\n"
                + op + "full\", operationParameters: [s, \"x,y\", \"p,q\", 5, \"1,2\", true]}\n"
                + op + "none\", operationParameters: [n/a, n/a, n/a, 0, n/a, false]}\n")), 1);
        for (String n : new String[] {"a", "b", "c"}) {
            // With no metricName, the name is the domain, the key property values and the
            // attribute, e.g. r|t5|Q|a:Count.
            assertEquals(List.of(2L), m.get("r|t5|Q|" + n + ":Count"));
        }
        assertEquals(List.of("s/[x, y]/[p, q]/5/[1, 2]/true"), m.get("r|a:full"));
        assertEquals(List.of("/[]/[]/0/[]/false"), m.get("r|b:none"));
        assertFalse(m.containsKey("r|c:full"));
    }

    @Test
    void autoConfiguresWhitelistedBeansAndStillAppliesModules() throws Exception {
        reg("t5:type=A,name=w", new Bean().att("Count", 7L).att("Size", 3).att("Label", "hi"));
        reg("t5:type=A,name=x", new Bean().att("Count", 8L));
        Bean broken = new Bean();
        // Registration needs a working getMBeanInfo, so atts is nulled only afterwards.
        // Auto-configuring this bean then throws, and w must still be reported.
        reg("t5:type=A,name=z", broken); // found before w
        broken.atts = null;
        // Whitelist t5:* auto-configures the t5 beans, while t5:type=A,name=x, given as the third
        // JmxMetricInfo argument, is expected to stay out (checked below).
        Map<String, List<Object>> m = poll(node("t5:*", "jvm", write("z.yaml", "  - {objectName: \"t5:type=A,name=z\", attribute: Count}\n")), 1);
        assertEquals(List.of(7L), m.get("r|t5|A|w:Count"));
        // Integer and String attributes are auto-configured alongside the Long one.
        assertEquals(List.of(3L), m.get("r|t5|A|w:Size"));
        assertEquals(List.of("hi"), m.get("r|t5|A|w:Label"));
        assertFalse(m.containsKey("r|t5|A|x:Count"));
        // The jvm module is still applied next to auto-configuration.
        assertTrue(m.containsKey("r|java.lang|Threading:ThreadCount"));
    }

    @Test
    void reportsSpringBootAndWebsphereBeansFoundByWhitelist() throws Exception {
        String sb = "org.springframework.boot:type=Endpoint,name=";
        reg(sb + "metricsEndpoint", new Bean().op("getData", p -> Map.of("mem", 100L)));
        // Thread entries are maps of threadId, threadName and blockedCount, and only main is named
        // in configThreads.
        reg(sb + "dumpEndpoint", new Bean().op("getData", p -> new ArrayList<>(List.of(thread("main", 1L), thread("x#1", 2L)))));
        reg(sb + "Metrics", new Bean().op("listNames", p -> Map.of("names", List.of("jvm.x"))).op("metric", p -> Map.of(
                "measurements", List.of(Map.of("statistic", "VALUE", "value", 3.5), Map.of("statistic", "COUNT", "value", 4))),
                "java.lang.String", "java.util.List"));
        // Two isPaused overloads, with no parameter and with one String, are expected as 1 and 0,
        // the second under isPaused(1).
        reg("WebSphere:feature=kernel,name=ServerEndpointControl",
                new Bean().op("isPaused", p -> true).op("isPaused", p -> false, "java.lang.String"));
        JmxNodeInfo node = node("org.springframework.boot:*;WebSphere:*");
        node.getMetricInfo().setConfigThreads(List.of("main"));
        JmxPollingClient client = JmxPollingClientFactory.createBasicClient();
        client.startPolling(node);
        String e = "r|org.springframework.boot|Endpoint|";
        assertEquals(100L, agent.await(e + "metricsEndpoint:getData:mem", 1).get(0));
        assertEquals(1L, agent.await(e + "dumpEndpoint:getData|main:threadId", 1).get(0));
        // The 3.5 measurement is expected as the long 3.
        assertEquals(3L, agent.await("r|Metrics|jvm.x:VALUE", 1).get(0));
        assertEquals(4L, agent.await("r|Metrics|jvm.x:COUNT", 1).get(0));
        assertEquals(1, agent.await("r|ServerEndpointControl:isPaused", 1).get(0));
        assertEquals(0, agent.await("r|ServerEndpointControl:isPaused(1)", 1).get(0));
        // Neither a metric containing x_1 nor one containing blockedCount may appear.
        assertFalse(agent.metrics().keySet().stream().anyMatch(k -> k.contains("x_1") || k.contains("blockedCount")));
        client.close();
        // Closing the client stops polling, so the connection status reports 1 and then 0.
        assertEquals(List.of(1L, 0L), agent.await("r:Connection Status", 2).subList(0, 2));
    }

    @Test
    void eachNodeConfiguresCustomBeansThroughItsOwnServer() throws Exception {
        reg("WebSphere:feature=kernel,name=ServerEndpointControl", new Bean().op("isPaused", p -> true));
        // A second configuration for an equal node, built on an empty new server, must not change
        // what the first one finds through MBS.
        BeanConfiguration bc = new BeanConfiguration(MBS, node("WebSphere:*"), executor);
        new BeanConfiguration(MBeanServerFactory.newMBeanServer(), node("WebSphere:*"), executor);
        poll(bc);
        assertEquals(List.of(1), agent.values("r|ServerEndpointControl:isPaused"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void readsConfigurationAgainAtSyncIntervalOrOnSoftSync(boolean soft) throws Exception {
        System.setProperty(SOFT + "enabled", "" + soft);
        System.setProperty(SOFT + "interval.millis", "50");
        JmxNodeInfo node = node("", write("s.yaml", "  - {objectName: \"t5:type=S,*\", attribute: Count, metricType: counter}\n"));
        // Either soft sync is on with sync interval 0, or soft sync is off with a 50 ms interval.
        // In both cases the bean registered after the first metric must show up within pollUntil's
        // 10 seconds.
        node.getMetricInfo().setConfigSyncInterval(soft ? 0 : 50);
        reg("t5:type=S,name=1", new Bean().att("Count", 1L));
        BeanConfiguration bc = new BeanConfiguration(MBS, node, executor);
        assertTrue(pollUntil(bc, "r|t5|S|1:Count"));
        reg("t5:type=S,name=2", new Bean().att("Count", 2L));
        assertTrue(pollUntil(bc, "r|t5|S|2:Count"));
    }

    private static Map<String, Object> thread(String name, long id) {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("threadId", id);
        t.put("threadName", name);
        t.put("blockedCount", 0);
        return t;
    }

    private void reg(String name, Object bean) throws Exception {
        names.add(MBS.registerMBean(bean, new ObjectName(name)).getObjectName());
    }

    private String write(String file, String elements) throws Exception {
        Path p = Files.writeString(dir.resolve(file), "configElements:\n" + elements);
        // A nested path returns its folder, and a plain file returns the file itself.
        return (file.contains("/") ? p.getParent() : p).toString();
    }

    private JmxNodeInfo node(String whitelist, String... modules) {
        // Metric root "r" and system name "s", with the whitelist, the excluded bean name and the
        // modules in the given order.
        return new JmxNodeInfo("localhost", 0, "s", new JmxMetricInfo("r", whitelist, "t5:type=A,name=x", "false",
                new LinkedHashSet<>(Arrays.asList(modules))));
    }

    private Map<String, List<Object>> poll(JmxNodeInfo node, int times) throws Exception {
        BeanConfiguration bc = new BeanConfiguration(MBS, node, executor);
        for (int i = 0; i < times; i++) {
            poll(bc);
        }
        return agent.metrics();
    }

    private void poll(BeanConfiguration bc) throws Exception {
        // Fetches the pollers on every call, so a reloaded configuration is used on the next call.
        for (JmxBeanPoller p : bc.getPollersForServerNode()) {
            p.poll(MBS);
        }
    }

    private boolean pollUntil(BeanConfiguration bc, String metric) throws Exception {
        // Polls every 20 ms for up to 10 seconds and stops at the first poll that yields the
        // metric.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            poll(bc);
            if (agent.metrics().containsKey(metric)) {
                return true;
            }
        }
        return false;
    }

    /** A bean with the given attributes and operations (each answered by a function of its parameters). */
    public static class Bean implements DynamicMBean {
        /**
         * Not final because a test sets it to null after registration, which makes getMBeanInfo
         * and getAttribute throw.
         */
        private Map<String, Object> atts = new LinkedHashMap<>();
        private final Map<String, Function<Object[], Object>> ops = new HashMap<>();
        private final List<MBeanOperationInfo> opInfos = new ArrayList<>();

        Bean att(String name, Object value) {
            atts.put(name, value);
            return this;
        }

        Bean op(String name, Function<Object[], Object> f, String... sig) {
            MBeanParameterInfo[] params = new MBeanParameterInfo[sig.length];
            for (int i = 0; i < sig.length; i++) {
                params[i] = new MBeanParameterInfo("p" + i, sig[i], "");
            }
            opInfos.add(new MBeanOperationInfo(name, "", params, "java.lang.Object", MBeanOperationInfo.INFO));
            // Keyed by name plus parameter count, so overloads with different counts coexist,
            // while a second op with the same name and count replaces the first.
            ops.put(name + sig.length, f);
            return this;
        }

        public Object getAttribute(String name) {
            return atts.get(name);
        }

        public void setAttribute(Attribute a) {
        }

        public AttributeList getAttributes(String[] names) {
            return new AttributeList();
        }

        public AttributeList setAttributes(AttributeList list) {
            return list;
        }

        public Object invoke(String name, Object[] params, String[] sig) {
            return ops.get(name + sig.length).apply(params);
        }

        public MBeanInfo getMBeanInfo() {
            List<MBeanAttributeInfo> infos = new ArrayList<>();
            // Each attribute's type is its value's runtime class name, e.g. java.lang.Long for 1L.
            atts.forEach((n, v) -> infos.add(new MBeanAttributeInfo(n, v.getClass().getName(), "", true, false, false)));
            return new MBeanInfo(Bean.class.getName(), "", infos.toArray(new MBeanAttributeInfo[0]), null,
                    opInfos.toArray(new MBeanOperationInfo[0]), null);
        }
    }
}

/*
 * Tests the JMX client's ATC reporting: the configuration post when the agent connection comes up,
 * retry delays of a failed configuration post, and periodic vertex store posts for polled nodes.
 * It also covers resend throttling and error responses. Stdout and stderr go into one buffer, and
 * count tallies how often request prefixes such as CONFIGURE and STORE were printed there. The
 * services get a one-thread executor whose fixed-rate tasks start at once, so tests can wait on or
 * inspect its queue.
 */
package com.ca.apm.agent.jmxclient.atc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.jmxclient.RecordingAgent;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.api.JmxPollingClientFactory;
import com.ca.apm.agent.jmxclient.api.SimpleJmxPollingClient;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AtcTest {
    private static final String P = "introscope.agent.remotejmx.atc.graph.";
    private static final String CONFIGURE = "POST /apm/appmap/ats/extension/configure ";
    private static final String STORE = "POST /apm/appmap/ats/graph/store ";
    private final PrintStream stdout = System.out, stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Held in a field, so JUnit gives each test a fresh executor, which tearDown shuts down.
     */
    private final ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1) {
        @Override // skips JmxAtcService's 15 s first delay, keeps the sync interval
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable r, long delay, long period, TimeUnit u) {
            return super.scheduleAtFixedRate(r, 0, period, u);
        }
    };
    private final JmxNodeInfo node = new JmxNodeInfo("localhost", 0);
    private final Set<JmxNodeInfo> nodes = Set.of(node);
    private RecordingAgent agent;
    private IsengardServerConnectionManager conn;

    @BeforeEach
    void setUp() {
        PrintStream ps = new PrintStream(out, true);
        System.setOut(ps);
        System.setErr(ps);
        agent = RecordingAgent.install();
        // The recording agent's connection lets tests switch the connected state and the post
        // office's response code.
        conn = agent.IAgent_getIsengardServerConnection();
        // Cancelled tasks leave the queue at once; the check for an empty queue after stopPolling
        // relies on this.
        exec.setRemoveOnCancelPolicy(true);
    }

    @AfterEach
    void tearDown() {
        exec.shutdownNow();
        System.setOut(stdout);
        System.setErr(stderr);
        System.clearProperty(P + "sync.interval.millis");
        System.clearProperty(P + "resend.interval.millis");
        System.clearProperty("jmxCorId");
    }

    private int count(String s) {
        // Limit -1 keeps trailing empty pieces, so the piece count minus one is the match count:
        // "xAxA" split on "A" gives three pieces, so the count is 2. Pattern.quote makes the
        // prefix match literally.
        return out.toString().split(Pattern.quote(s), -1).length - 1;
    }

    /**
     * Returns silently at the deadline; callers assert afterwards.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
    }

    @Test
    void clientPostsConfigurationWhenConnectionComesUp() throws Exception {
        SimpleJmxPollingClient client = JmxPollingClientFactory.createSimpleClient();
        try {
            conn.setConnected(true);
            await(() -> count(CONFIGURE) > 0);
        } finally {
            client.close();
        }
        // The configuration body is JSON and names JMX_SYSTEM.
        assertTrue(out.toString().contains(CONFIGURE + "{") && out.toString().contains("JMX_SYSTEM"), out.toString());
    }

    @Test
    void failedConfigurationPostRetriedFiveTimesWithGrowingDelay() throws Exception {
        // Every post fails from here on.
        conn.getPostOffice().setResponseCode(500);
        // The instance is not kept; its effect shows only in the output and the executor queue.
        new AtcConnectionManager(exec);
        conn.setConnected(true);
        BlockingQueue<Runnable> q = exec.getQueue();
        // Waits for the first failed post and its queued retry.
        await(() -> count(CONFIGURE) == 1 && !q.isEmpty());
        List<Long> delays = new ArrayList<>();
        // Takes each queued retry, records its remaining delay in whole seconds, then runs it
        // inline. A failing retry queues the next one, so the loop ends after the last retry.
        // Delays double from 30 s, giving four retries and five posts.
        for (RunnableScheduledFuture<?> t; (t = (RunnableScheduledFuture<?>) q.peek()) != null;) {
            delays.add(Math.round(t.getDelay(TimeUnit.MILLISECONDS) / 1000.0));
            q.remove(t);
            t.run();
        }
        assertEquals(List.of(30L, 60L, 120L, 240L), delays);
        assertEquals(5, count(CONFIGURE));
    }

    @Test
    void polledNodesVertexPostedEverySyncUntilPollingStops() throws Exception {
        System.setProperty("jmxCorId", "c1");
        System.setProperty(P + "sync.interval.millis", "50");
        // Registered below as the client's listener, so it learns when polling of the node starts
        // and stops.
        JmxAtcService service = new JmxAtcService(exec);
        conn.setConnected(true);
        SimpleJmxPollingClient client = JmxPollingClientFactory.createSimpleClient(false);
        try {
            client.addEventListener(service);
            client.startPolling(node);
            // Waits for a polled value so the node is being polled before the test looks for the
            // store post.
            agent.await("localhost_0|java.lang|Threading:ThreadCount", 1);
            await(() -> out.toString().contains("\"jmxCorId\":\"c1\""));
            // The first store line that carries the correlation id c1.
            String json = out.toString().lines().filter(l -> l.startsWith(STORE) && l.contains("c1")).findFirst().orElse("");
            for (String a : new String[] {"\"name\":\"localhost_0\"", "\"hostname\":\"localhost\"",
                    "\"ipaddress\":\"127.0.0.1\"", "\"jmx port\":\"0\"", "\"jmx_metrics_root\":\"localhost_0\""}) {
                assertTrue(json.contains(a), a + " in " + json);
            }
            client.stopPolling(node);
            // Stopping the only node must cancel the periodic sync, which leaves the queue empty.
            await(() -> exec.getQueue().isEmpty());
            assertTrue(exec.getQueue().isEmpty());
        } finally {
            client.close();
        }
    }

    @Test
    void unchangedVertexResentOnlyAfterIntervalAndNeverWhileDown() throws Exception {
        System.setProperty(P + "resend.interval.millis", "1000");
        AtcConnectionManager atc = new AtcConnectionManager(exec);
        // Connect, then disconnect: while the connection is down, no store post is made.
        conn.setConnected(true);
        conn.setConnected(false);
        atc.generateAndSendATCData(nodes);
        assertEquals(0, count(STORE));
        conn.setConnected(true);
        // A second identical vertex within the resend interval is not posted again.
        atc.generateAndSendATCData(nodes);
        atc.generateAndSendATCData(nodes);
        assertEquals(1, count(STORE));
        // Once the 1000 ms resend interval has passed, the unchanged vertex is posted again.
        Thread.sleep(1100);
        atc.generateAndSendATCData(nodes);
        assertEquals(2, count(STORE));
    }

    @Test
    void conflictCountsAsStoredOtherErrorLoggedOnce() throws Exception {
        AtcConnectionManager atc = new AtcConnectionManager(exec);
        conn.setConnected(true);
        // Waits for the configuration post under the default response code before failures are
        // switched on.
        await(() -> count(CONFIGURE) == 1);
        conn.getPostOffice().setResponseCode(500);
        // A 500 leaves the vertex unstored, so both calls post it, but the failure is logged only
        // once.
        atc.generateAndSendATCData(nodes);
        atc.generateAndSendATCData(nodes);
        assertEquals(2, count(STORE));
        assertEquals(1, count("Failed to POST"));
        conn.getPostOffice().setResponseCode(409);
        // A 409 counts as stored: the first call posts and the second is skipped, giving three
        // store posts in all.
        atc.generateAndSendATCData(nodes);
        atc.generateAndSendATCData(nodes);
        assertEquals(3, count(STORE));
    }
}

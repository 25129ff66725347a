/*
 * Tests how configured metric types, value factors, additions and transformers turn MBean values
 * into reported metrics. Each test registers a fresh Probe on the platform server. load writes a
 * YAML module into the temp directory and asks BeanConfiguration for the pollers of a localhost
 * node with resource r, and the test calls poll on them directly. Recorded values are read back
 * from the RecordingAgent under r|M; pollTwice polls with count 5 and text a, then with 12 and b.
 */
package com.ca.apm.agent.jmxclient.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.apm.agent.jmxclient.RecordingAgent;
import com.ca.apm.agent.jmxclient.api.BeanConfiguration;
import com.ca.apm.agent.jmxclient.api.JmxBeanPoller;
import com.ca.apm.agent.jmxclient.api.JmxMetricInfo;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MetricsTest {

    /**
     * Getter names give the attributes Count, Ratio, Share and Text; alive and word are not
     * getters, so they are operations.
     */
    public interface ProbeMBean {
        long getCount();

        double getRatio();

        float getShare();

        String getText();

        boolean alive();

        String word();
    }

    public static class Probe implements ProbeMBean {
        /**
         * Volatile fields the test changes between polls.
         */
        volatile long count = 5;
        volatile String text = "a";

        public long getCount() {
            return count;
        }

        public double getRatio() {
            // 5 / 4.0 = 1.25 and 12 / 4.0 = 3.0, expected as counter values 1 and 3.
            return count / 4.0;
        }

        public float getShare() {
            // 1.25 and 3.0 as floats; with valueFactor 10 the expected values are 12 and 30.
            return count / 4f;
        }

        public String getText() {
            return text;
        }

        public boolean alive() {
            // True at count 5 and false at 12, expected as boolean values 1 and 0.
            return count < 10;
        }

        public String word() {
            return text;
        }
    }

    public static class Neg implements MetricValueTransformer<Number, Number> {
        /**
         * Negates the long value: 5 gives -5 and 12 gives -12.
         */
        public Number transform(Number value, Map info) {
            return -value.longValue();
        }

        public boolean validate(Object value) {
            return true;
        }
    }

    public static class Pairs implements MetricValueTransformer<String, Map<String, Object>> {
        public Map<String, Object> transform(String value, Map info) {
            // Each entry becomes its own metric: word's "a" gives len 1 and up A.
            return Map.of("len", value.length(), "up", value.toUpperCase());
        }

        public boolean validate(Object value) {
            // Accepts strings only.
            return value instanceof String;
        }
    }

    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
    private static final String NAME = "test.metrics:type=Probe";
    private final Probe probe = new Probe();
    private RecordingAgent agent;
    @TempDir
    Path dir;

    @BeforeEach
    void setUp() throws Exception {
        agent = RecordingAgent.install();
        SERVER.registerMBean(probe, new ObjectName(NAME));
    }

    @AfterEach
    void tearDown() throws Exception {
        SERVER.unregisterMBean(new ObjectName(NAME));
    }

    private Set<JmxBeanPoller> load(String... elements) throws Exception {
        StringBuilder yaml = new StringBuilder("configElements:\n");
        for (String e : elements) {
            // Every element shares the probe's object name and the metric name M, so all values
            // land under r|M.
            yaml.append("  - {objectName: '").append(NAME).append("', metricName: M, ").append(e).append("}\n");
        }
        Path module = Files.writeString(dir.resolve("m.yaml"), yaml);
        JmxMetricInfo info = new JmxMetricInfo("r", "", "", "false", Set.of(module.toString()));
        info.setAutoConfigEnabled(false);
        return new BeanConfiguration(SERVER, new JmxNodeInfo("localhost", 0, "s", info), null).getPollersForServerNode();
    }

    private void poll(Set<JmxBeanPoller> pollers) throws Exception {
        for (JmxBeanPoller poller : pollers) {
            poller.poll(SERVER);
        }
    }

    /**
     * Returns every value recorded under r|M across both polls.
     */
    private List<Object> pollTwice(Set<JmxBeanPoller> pollers) throws Exception {
        poll(pollers);
        probe.count = 12;
        probe.text = "b";
        poll(pollers);
        return agent.values("r|M");
    }

    /**
     * Each row is a config element and the expected recorded list. interval_counter reports only
     * the change 12 - 5 = 7, on the second poll. valueFactor 2 gives 10 and 24, and valueAddition
     * 3 gives 8 and 15. t.js multiplies by 3 but validates only values below 10, so 5 gives 15 and
     * 12 is dropped.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "attribute: Count, metricType: counter | [5, 12]",
        "attribute: Ratio, metricType: counter | [1, 3]",
        "attribute: Count, metricType: interval_counter | [7]",
        "attribute: Text, metricType: string | [a, b]",
        "attribute: Text, metricType: string_event | [a, b]",
        "operationName: alive, metricType: boolean | [1, 0]",
        "attribute: Count, metricType: counter, valueFactor: 2 | [10, 24]",
        "attribute: Share, metricType: counter, valueFactor: 10 | [12, 30]",
        "attribute: Count, metricType: counter, valueAddition: 3 | [8, 15]",
        "attribute: Count, metricType: counter, valueTransformer: com.ca.apm.agent.jmxclient.metrics.MetricsTest$Neg | [-5, -12]",
        "attribute: Count, metricType: counter, valueTransformer: t.js | [15]"})
    void reportsPolledValues(String element, String expected) throws Exception {
        // The script sits in a scripts folder of the temp directory, and the row names it as t.js.
        Files.writeString(Files.createDirectory(dir.resolve("scripts")).resolve("t.js"),
                "function transform(v, m) { return v * 3; }\nfunction validate(v) { return v < 10; }\n");
        // List.toString gives the same form as the expected column, e.g. [5, 12].
        assertEquals(expected, pollTwice(load(element)).toString());
    }

    @Test
    void rateIsIncreasePerSecond() throws Exception {
        Set<JmxBeanPoller> pollers = load("attribute: Count, metricType: rate");
        long t0 = System.currentTimeMillis();
        poll(pollers);
        long t1 = System.currentTimeMillis();
        // Count then rises by 100, so the rate is 100 divided by the elapsed milliseconds, times
        // 1000.
        Thread.sleep(200);
        probe.count = 105;
        long t2 = System.currentTimeMillis();
        poll(pollers);
        long rate = (Long) agent.values("r|M").get(0);
        long t3 = System.currentTimeMillis();
        // Only one value is recorded: the first poll has no earlier sample.
        assertEquals(1, agent.values("r|M").size());
        // Bounds come from the widest window, t3 - t0, and the narrowest, t2 - t1, which is at
        // least 200 ms; a 210 ms window would give about 476 per second.
        assertTrue(rate >= 100000 / (t3 - t0) && rate <= 100000 / (t2 - t1), "rate " + rate);
    }

    @Test
    void skipsAttributeOfUnsuitedTypeWithWarning() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            // A string attribute set as counter and a long attribute set as string: neither
            // records a value.
            assertEquals(List.of(), pollTwice(load("attribute: Text, metricType: counter", "attribute: Count, metricType: string")));
        } finally {
            System.setErr(err);
        }
        String warning = "Incorrect metric type configured for bean: " + NAME + ". It does not support value type:class java.lang.";
        // Each rejected element is warned about with the value type it does not support.
        assertTrue(buf.toString().contains(warning + "String") && buf.toString().contains(warning + "Long"), buf.toString());
    }

    @Test
    void multiValuedOperationReportsEachEntry() throws Exception {
        // singleValueTransfomer false splits the returned map into the metrics M:len and M:up; one
        // poll is enough.
        poll(load("operationName: word, singleValueTransfomer: false, valueTransformer: " + Pairs.class.getName()));
        assertEquals(List.of(1L), agent.values("r|M:len"));
        assertEquals(List.of("A"), agent.values("r|M:up"));
    }
}

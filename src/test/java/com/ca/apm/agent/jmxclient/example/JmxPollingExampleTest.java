/*
 * Runs JmxPollingExample.main in this JVM with example.seconds set to 2 and polling every 300 ms,
 * capturing stdout. It then checks that at least two ThreadCount values for localhost_0 were
 * printed, along with a connection status of 1 and a final status of 0.
 */
package com.ca.apm.agent.jmxclient.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class JmxPollingExampleTest {

    @Test
    void pollsItsOwnJvmAndPrintsMetricsUntilClosed() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setProperty("example.seconds", "2");
        System.setProperty("introscope.agent.remotejmx.polling.interval.millis", "300");
        System.setOut(new PrintStream(captured, true));
        try {
            JmxPollingExample.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty("example.seconds");
            System.clearProperty("introscope.agent.remotejmx.polling.interval.millis");
        }
        String printed = captured.toString();
        // (?s) lets .* cross newlines, so the two ThreadCount lines may sit anywhere in the
        // output.
        assertTrue(printed.matches("(?s).*localhost_0\\|java.lang\\|Threading:ThreadCount = \\d+\n.*"
                + "localhost_0\\|java.lang\\|Threading:ThreadCount = \\d+\n.*"), printed);
        assertTrue(printed.contains("localhost_0:Connection Status = 1"), printed);
        assertTrue(printed.endsWith("localhost_0:Connection Status = 0\n"), printed);
    }
}

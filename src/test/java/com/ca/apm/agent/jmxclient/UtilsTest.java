/*
 * Tests the static Utils helpers against the local JVM. It covers node-name templates, host and
 * port extraction from service URLs, comma-list splitting, DNS lookups with and without the fqdn
 * property, script transformer loading under a bare class loader, and JMX query expressions built
 * from whitelist, excluded names and config elements. A recording agent is installed once, before
 * any test runs.
 */
package com.ca.apm.agent.jmxclient;

import static org.junit.jupiter.api.Assertions.*;

import com.ca.apm.agent.jmxclient.api.BeanConfigElement;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    /**
     * An unclosed bracket that does not resolve: getIpAddr gives "", reverseDnsLookup gives null
     * and getValidHostName returns it unchanged.
     */
    private static final String BAD_HOST = "[::1";

    @BeforeAll
    static void agent() {
        RecordingAgent.install();
    }

    @Test
    void formatsNodeNamesFindsHostPortAndConvertsLists() {
        assertEquals("k/n/h:9", Utils.formatNodeName("{key}/{name}/{host}:{port}", "k", "n", "h", 9));
        // When only name, host and port are given, {key} becomes "serverkey".
        assertEquals("serverkey/n", Utils.formatNodeName("{key}/{name}", "n", "h", 9));
        assertArrayEquals(new String[] {"h", "9"}, Utils.findHostPort("service:jmx:rmi:///jndi/rmi://h:9/jmxrmi"));
        // A URL without a port yields 1099, and one with no rmi host part, as on the next line,
        // yields an empty array.
        assertArrayEquals(new String[] {"h", "1099"}, Utils.findHostPort("service:jmx:rmi:///jndi/rmi://h/jmxrmi"));
        assertEquals(0, Utils.findHostPort("service:jmx:jmxmp://h:9").length);
        // Items are trimmed and blank ones dropped, so " a, ,b ," gives [a, b].
        assertEquals(List.of("a", "b"), Utils.convert(" a, ,b ,"));
    }

    @Test
    void resolvesHostsThroughTheAgentsDns() throws Exception {
        InetAddress local = InetAddress.getLocalHost();
        assertEquals("127.0.0.1", Utils.getIpAddr("127.0.0.1"));
        assertEquals("", Utils.getIpAddr(BAD_HOST));
        assertEquals(InetAddress.getByName("127.0.0.1").getHostName(), Utils.reverseDnsLookup("127.0.0.1"));
        assertNull(Utils.reverseDnsLookup(BAD_HOST));
        assertEquals(BAD_HOST, Utils.getValidHostName(BAD_HOST));
        // By default only the part before the first dot is kept; with the fqdn property set to
        // true the canonical name is returned. The finally clause clears the property so later
        // tests see the default.
        assertEquals(local.getHostName().split("\\.")[0], Utils.getValidHostName("127.0.0.1"));
        System.setProperty("introscope.agent.remotejmx.hostName.as.fqdn", "true");
        try {
            assertEquals(local.getCanonicalHostName(), Utils.getValidHostName("127.0.0.1"));
        } finally {
            System.clearProperty("introscope.agent.remotejmx.hostName.as.fqdn");
        }
    }

    @Test
    void scriptTransformerWithoutScriptEngineIsNone(@TempDir Path dir) throws Exception {
        String script = Files.writeString(dir.resolve("t.js"), "function transform(v, m) { return v; }").toString();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // With the platform class loader as context loader, getTransformerInstance is expected to
        // return null for the script file; the old loader is put back in finally.
        Thread.currentThread().setContextClassLoader(ClassLoader.getPlatformClassLoader());
        try {
            assertNull(Utils.getTransformerInstance(script));
        } finally {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }

    @Test
    void queryExpressionsSelectWhitelistedBeansThatAreNotBlacklisted() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName memory = new ObjectName("java.lang:type=Memory"), threading = new ObjectName("java.lang:type=Threading");
        String whitelist = "java.lang:type=Memory;java.lang:type=Threading;java.lang:type=Runtime";
        // The whitelist names three beans, the second argument removes Runtime and the set removes
        // Threading, which leaves only Memory.
        assertEquals(Set.of(memory), server.queryNames(null,
                Utils.jmxQueryExp(whitelist, "java.lang:type=Runtime", Set.of(threading))));
        // An empty whitelist yields no expression at all.
        assertNull(Utils.jmxQueryExp("", "java.lang:*", Set.of()));
        assertEquals(Set.of(memory, threading), server.queryNames(null, Utils.jmxQueryExp(Set.of(
                new BeanConfigElement("java.lang:type=Memory"), new BeanConfigElement("java.lang:type=Threading")))));
        // An element whose object name cannot be parsed yields no expression.
        assertNull(Utils.jmxQueryExp(Set.of(new BeanConfigElement("no object name"))));
    }
}

/*
 * Publishes JMX node data to the ATC service through the agent's server connection and resends the
 * JMX configuration each time that connection comes back up. connectionUp and connectionDown,
 * called through the registered IServerConnectionNotification observer, set a volatile flag.
 * connectionUp also queues a retrying task that posts the configuration template.
 * generateAndSendATCData builds one KafkaGraph per node, which filters its vertex against the
 * shared updatedVertices map by checksum and age before posting through postATCData. A successful
 * post records the vertex with its send time, so an unchanged vertex is not posted again until
 * graphResendInterval has passed.
 */
package com.ca.apm.agent.jmxclient.atc;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Constants;
import com.ca.apm.agent.jmxclient.Utils;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.google.gson.Gson;
import com.wily.introscope.agent.connection.IServerConnectionNotification;
import com.wily.introscope.agent.connection.IsengardServerConnectionManager;
import com.wily.introscope.agent.trace.intelligent.Logger;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpCallClient;
import com.wily.introscope.spec.server.appmap.remotehttp.RemoteHttpResponse;
import com.wily.isengard.postoffice.PostOffice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

/**
 * This class ensures that
 * <p>
 * 1. AtcManager verifies that the data being posted, successfully persisted
 * 2. Upon Agent/EM reconnection event, AtcManager will resend the jmx configuration data to ATC service
 */
public final class AtcConnectionManager implements IServerConnectionNotification {

    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
    private final IsengardServerConnectionManager serverConnManager;

    /**
     * Together with atcPostLogCounter, limits error logging to the first failed post of a streak;
     * a 200 response resets both.
     */
    boolean atcPostFailed = false;
    int atcPostLogCounter = 0;
    private final long graphTtl;
    private final long graphResendInterval;
    private final ScheduledThreadPoolExecutor executor;
    /**
     * Volatile because the connection callbacks and the executor threads that read it in
     * generateAndSendATCData may run on different threads.
     */
    private volatile boolean isConnectionUp = false;

    public AtcConnectionManager(ScheduledThreadPoolExecutor executor) {
        this.executor = executor;
        this.graphTtl = Configuration.getGraphTimeToLive();
        this.graphResendInterval = Configuration.geGraphResendInterval();

        this.serverConnManager = Configuration.getAgent().IAgent_getIsengardServerConnection();
        // When the agent has no server connection manager, nothing is registered, so connectionUp
        // is never called by it and graphs are never sent.
        registerWithServer(this);
    }

    private void registerWithServer(AtcConnectionManager manager) {
        if (this.serverConnManager != null) {
            this.serverConnManager.addConnectionObserver(manager);
        }
    }
    
    @Override
    public void connectionDown() {
        this.isConnectionUp = false;
        LOGGER.logDebugMessage("Agent/EM Connection is down.");
    }

    @Override
    public void connectionUp() {
        this.isConnectionUp = true;

        LOGGER.logDebugMessage("Agent/EM Connection is up. Posting new Configuration");
        Callable<Boolean> task =  new Callable<Boolean>(){
            AtomicInteger delay=new AtomicInteger(15);
            AtomicInteger attempts=new AtomicInteger(0);
            // Each failed call doubles delay before rescheduling this same task, capped at 600
            // seconds. Traced from 15, retries come 30, 60, 120 and 240 seconds after each
            // failure; the fifth failure makes attempts 5, which is not below maxAttempts, so at
            // most five posts are made.
            final int maxAttempts = 5;

            @Override
            public Boolean call() throws Exception {
                LOGGER.logDebugMessage("Posting JMX Configuration");
                boolean success=postATCData("/apm/appmap/ats/extension/configure",
                    Utils.loadJsonAsString("/jmx-atc-template.json"));
                if(!success && attempts.incrementAndGet() < maxAttempts) {
                    delay.set(Math.min(2*delay.get(), 600));
                    LOGGER.logDebugMessage("Failed to post JMX Configuration. Next attempt ("+attempts.get()+") in "+delay+" seconds.");
                    executor.schedule(this,delay.get(), TimeUnit.SECONDS);
                }
                return success;
            }
        };
        try {
            // A shut-down executor would reject the submission, so the task is skipped; any other
            // submission failure is only logged at debug level.
            if(!executor.isShutdown()) {
                executor.submit(task);
            }
        }
        catch (Exception e) {
            LOGGER.logDebugMessage(e.getMessage(), e);
        }

    }

    public boolean isConnectionUp() {
        return isConnectionUp;
    }

    /**
     * Returns true only for HTTP 200 or 409 (already stored). It returns false if the connected
     * server reports it is disconnected, if any other status is returned, or if any exception is
     * thrown.
     */
    public boolean postATCData(String endPoint, String jsonData) {

        try {

            // A null connected server does not stop the post; only a known server that reports not
            // connected does.
            if ((serverConnManager.getConnectedServer() != null)
                    && (!serverConnManager.getConnectedServer().isConnected())) {
                
                LOGGER.logDebugMessage("server connection is down");
                return false;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.logTraceMessage("Posting json to atc: " +jsonData);
            }

            PostOffice po = serverConnManager.getPostOffice();
            RemoteHttpCallClient client = new RemoteHttpCallClient(po,
                    Configuration.geAtcHttpRequestTimeout());
            // Empty header map: the post sends no extra headers.
            Map<String, String> map = new HashMap<String, String>();

            RemoteHttpResponse response = client.doPost(endPoint, jsonData, map);
            int responseCode = response.getHttpCode();

            LOGGER.logDebugMessage("Response code for ATC Post: " + responseCode);

            if (responseCode == 409 ) {
                LOGGER.logDebugMessage("Configuration/Graph is already stored in the database. No new changes detected");
                return true;

            }else if (responseCode == 200) {
                atcPostFailed = false;
                atcPostLogCounter = 0;
                return true;
            }
            atcPostFailed = true;
            // To avoid our log files from rotating too quickly reporting the same error over and over again,
            // only report the error on the first error
            if (atcPostFailed && atcPostLogCounter == 0) {
                LOGGER.logError("Failed to POST " + jsonData + " to " + endPoint + ". Return code " + responseCode);
                LOGGER.logError(new String(response.getResponseBody(), "UTF8"));
                atcPostLogCounter++;
            }
        } catch (Exception e) {
            // Interruptions skip the error log but, like every other exception, still reach the
            // debug log below.
            if(e instanceof InterruptedException || (e.getCause() instanceof InterruptedException) ) {
                //interruptions are not reported as errors
            }else {
                LOGGER.logError("Failed to update ATC Map: " +e.getMessage());                
            }
            LOGGER.logDebugMessage("Failed to update ATC Map", e);
        }
        return false;
    }

    public void generateAndSendATCData(Set<JmxNodeInfo> nodes) {
        // Without a live connection no graph is built, so updatedVertices stays unchanged and the
        // nodes are considered again on the next call.
        if(!isConnectionUp()) {
            return; //no connection up to APM servers
        }
        LOGGER.logDebugMessage("Create and send jmx graph data");

        for(JmxNodeInfo node : nodes)
        {
            // A new graph per node means each post carries at most one vertex, and nodes that are
            // unchanged and not yet expired produce no post.
            final KafkaGraph graph = createGraph("JMX_SYSTEM");
            final String ip = Utils.getIpAddr(node.getHost());
            final String port = String.valueOf(node.getPort());
            // The vertex key is host and port, the JMX source extension and the agent name, for
            // example "host:9999:ext:agent". It is also the key into updatedVertices, so the same
            // node on the same agent always maps to one entry.
            String id = String.format("%s:%s:%s", node.getHostPort(), Constants.JMX_VERTEX_SOURCE_EXT, Configuration.getAgentName());
            final KafkaVertex vertex = graph.createVertex(id);
            vertex.addAttribute("agent", Configuration.getAgentName());
            vertex.addAttribute("name", node.getAtcVertexInfo().getAtcVertexName());
            vertex.addAttribute("jmx_system_name", node.getSystemName());
            vertex.addAttribute("jmx_metrics_root", node.getMetricRoot());
            vertex.addAttribute("hostname", node.getHost());
            vertex.addAttribute("ipaddress", ip);
            vertex.addAttribute("jmx port", port);
            vertex.addAttribute("type", "JMX_SYSTEM");
            // The correlation id is optional; adding it changes the checksum, so a node that gains
            // or loses it is resent.
            if(node.getAtcVertexInfo().getJmxCorId() != null) {
                vertex.addAttribute("jmxCorId", node.getAtcVertexInfo().getJmxCorId());
            }
            vertex.addAttribute("TTPlugin.correlation.proxy.1.source.host", node.getHost());
            vertex.addAttribute("TTPlugin.correlation.proxy.1.source.ip", ip);
            vertex.addAttribute("TTPlugin.correlation.proxy.1.source.port", port);
            vertex.addAttribute("TTPlugin.sourceID", "RemoteJmxClientExtension");
            graph.addVertex(vertex);
            graph.sendGraphtoAtc();
        }
    }

    //responsible for managing the KafkaVertex state
    private final Map<String, KafkaVertex> updatedVertices = new HashMap<>();

    //context for sending data to atc
    public final class KafkaGraph {
        private Graph graph = new Graph();
        private HashMap<String, KafkaVertex> verticesToSend = new HashMap<>();
        /**
         * Single timestamp taken at graph creation. It is used both for expiry checks and as the
         * lastSent value stored after a successful post.
         */
        private long now = System.currentTimeMillis();

        public KafkaGraph(String type){
        }

        /**
         * The vertex is only built here; it has no effect until passed to addVertex.
         */
        public KafkaVertex createVertex(String key){
            return new KafkaVertex(key);
        }

        public void addVertex(KafkaVertex  kafVertex){
            String key = kafVertex.getKey();
            KafkaVertex entry = updatedVertices.get(key);

            boolean doSend = false;
            if(entry == null){
                doSend = true;
            } else if(entry.getChecksum() != kafVertex.getChecksum() || hasExpired(entry)){
                doSend = true;
                //we explicitly remove the older kafkaVertex to recompute stats in the Graph object.
                LOGGER.logDebugMessage("removing outdated vertex: "+entry.getVertex());
                graph.removeVertexInfo(entry.getVertex());
            }

            if(doSend) {
                verticesToSend.put(key, kafVertex);
                graph.putVertexInfo(kafVertex.getVertex());
            }
        }

        public void sendGraphtoAtc(){

            // Nothing queued means no post at all, but expired pruning is also skipped on this
            // path.
            if(verticesToSend.isEmpty()){
                LOGGER.logDebugMessage("no updates in graph");
                return;
            }

            ApmData data = new ApmData(graph, graphTtl);

            Gson gson = new Gson();
            String jsonData = gson.toJson(data);

            try {
                // Vertices enter updatedVertices only after a successful post. After a failure
                // they stay out of the map, so the next cycle treats them as new or changed and
                // posts again.
                if(postATCData("/apm/appmap/ats/graph/store", jsonData)) {
                    LOGGER.logDebugMessage("posted atc graph: " + jsonData);
                    for (Map.Entry<String, KafkaVertex> entry : verticesToSend.entrySet()) {
                        KafkaVertex kafkaVertex=entry.getValue();
                        kafkaVertex.setLastSent(now);
                        updatedVertices.put(entry.getKey(), kafkaVertex);
                    }
                    verticesToSend.clear();
                }
            } catch (Exception e) {
                LOGGER.logError("Failed to post ATC graph data: " +e.getMessage());
                LOGGER.logDebugMessage("Caught exception: ", e);
            }

            //remove expired elements
            Iterator<Map.Entry<String, KafkaVertex>> iterator=updatedVertices.entrySet().iterator();
            while(iterator.hasNext()) {
                if(hasExpired(iterator.next().getValue())) {
                    iterator.remove();
                }
            }

        }

        private boolean hasExpired(KafkaVertex vertex) {
            // Strictly less than: a vertex exactly graphResendInterval old is not yet expired.
            if(vertex.lastSent + graphResendInterval < now) {
                return true;
            }
            return false;
        }

    }

    //vertex kafkaContext for a unique identifier between atc and jmx collector agent
    public final static class KafkaVertex{
        private String key;
        private Vertex vertex;
        private Adler32 checksum;
        /**
         * The same map instance is handed to vertex.setAttributes, so attributes added later also
         * appear on the Vertex.
         */
        private HashMap<String, Object> properties = new HashMap<>();
        private long lastSent;

        public KafkaVertex(String key){
            this.key = key;
            this.vertex = new Vertex();
            this.vertex.setAttributes(properties);
            this.vertex.setId(key);
            this.checksum = new Adler32();
            // Starts at construction time; sendGraphtoAtc replaces it with the graph's timestamp
            // after a successful post.
            this.lastSent = System.currentTimeMillis();
        }

        public void addAttribute(String key, String value){
            // Only values feed the checksum, in the order they are added, using the platform
            // default charset. Renaming a key therefore does not change the checksum, but changing
            // the order of calls does.
            this.checksum.update(value.getBytes());
            properties.put(key, value);
        }

        public void addAttribute(String key, String[] values){
            for (String value: values) {
                // Null array elements are left out of the checksum but are still stored as part of
                // the array.
                if (value != null) {
                    this.checksum.update(value.getBytes());
                }
            }
            properties.put(key, values);
        }

        public long getChecksum(){
            return checksum.getValue();
        }

        public String getKey() {
            return key;
        }

        public Vertex getVertex() {
            return vertex;
        }
        
        public long getLastSent() {
			return lastSent;
		}

		public void setLastSent(long now) {
			this.lastSent=now;
		}
    }

    public KafkaGraph createGraph(String type){
        return new KafkaGraph(type);
    }
}

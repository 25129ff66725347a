package com.ca.apm.agent.jmxclient.atc;

/**
 * What is posted to the ATC graph store: the graph and how long it lives, in milliseconds.
 */
public class ApmData {

    private final Graph graph;
    private final long ttl;

    public ApmData(Graph graph, long ttl) {
        this.graph = graph;
        this.ttl = ttl;
    }
}

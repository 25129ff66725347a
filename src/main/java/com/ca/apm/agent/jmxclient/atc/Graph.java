package com.ca.apm.agent.jmxclient.atc;

import java.util.ArrayList;
import java.util.List;

/**
 * The graph of JMX systems posted to the ATC graph store.
 */
public class Graph {

    private final List<Vertex> vertices = new ArrayList<Vertex>();

    public void putVertexInfo(Vertex vertex) {
        vertices.add(vertex);
    }

    public void removeVertexInfo(Vertex vertex) {
        vertices.remove(vertex);
    }
}

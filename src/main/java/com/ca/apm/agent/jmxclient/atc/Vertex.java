/*
 * Holds the id and attribute map of one ATC graph vertex; both stay null until their setters are
 * called.
 */
package com.ca.apm.agent.jmxclient.atc;

import java.util.Map;

public class Vertex {

    private String id;
    private Map<String, Object> attributes;

    public void setId(String id) {
        this.id = id;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }
}

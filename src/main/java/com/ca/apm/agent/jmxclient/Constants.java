/*
 * Holds one shared string constant, the value JMX, for other classes.
 */
package com.ca.apm.agent.jmxclient;

public class Constants
{
    public static final String JMX_VERTEX_SOURCE_EXT = "JMX";
}

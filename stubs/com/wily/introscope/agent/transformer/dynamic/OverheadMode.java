// Stand-in for the Introscope agent's overhead mode (not available here).
package com.wily.introscope.agent.transformer.dynamic;

public enum OverheadMode {
    DEFAULT, ABSOLUTE_LOW
}

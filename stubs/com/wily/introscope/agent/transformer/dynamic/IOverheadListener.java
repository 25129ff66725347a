// Stand-in for the Introscope agent's overhead listener (not available here).
package com.wily.introscope.agent.transformer.dynamic;

public interface IOverheadListener {
    void setOverheadMode(OverheadMode mode);

    OverheadMode getCurrentOverheadMode();
}

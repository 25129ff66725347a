// Stand-in for the Introscope agent's server connection observer (not available here).
package com.wily.introscope.agent.connection;

public interface IServerConnectionNotification {
    void connectionUp();

    void connectionDown();
}

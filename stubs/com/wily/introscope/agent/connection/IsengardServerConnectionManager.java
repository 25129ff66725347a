// Stand-in for the Introscope agent's connection to its Enterprise Manager (not available here):
// setConnected is the host's way to go up or down, telling each observer.
package com.wily.introscope.agent.connection;

import com.wily.isengard.postoffice.PostOffice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IsengardServerConnectionManager {

    private final List<IServerConnectionNotification> observers = new CopyOnWriteArrayList<IServerConnectionNotification>();
    private final PostOffice postOffice = new PostOffice();
    private volatile boolean connected;

    public void addConnectionObserver(IServerConnectionNotification observer) {
        observers.add(observer);
    }

    public IsengardServerConnectionManager getConnectedServer() {
        return this;
    }

    public boolean isConnected() {
        return connected;
    }

    public PostOffice getPostOffice() {
        return postOffice;
    }

    public void setConnected(boolean up) {
        connected = up;
        for (IServerConnectionNotification observer : observers) {
            if (up) {
                observer.connectionUp();
            } else {
                observer.connectionDown();
            }
        }
    }
}

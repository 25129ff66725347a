// Stand-in for the Introscope agent's overhead administrator (not available here):
// holds the mode, and setOverheadMode is the host's switch that tells each subscriber.
package com.wily.introscope.agent.transformer.dynamic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OverheadAdministrator {

    private static final List<IOverheadListener> subscribers = new CopyOnWriteArrayList<IOverheadListener>();
    private static volatile OverheadMode mode = OverheadMode.DEFAULT;

    public static void registerOverheadControlSubscriber(IOverheadListener listener) {
        subscribers.add(listener);
    }

    public static OverheadMode getOverheadMode() {
        return mode;
    }

    public static void setOverheadMode(OverheadMode newMode) {
        mode = newMode;
        for (IOverheadListener listener : subscribers) {
            listener.setOverheadMode(newMode);
        }
    }
}

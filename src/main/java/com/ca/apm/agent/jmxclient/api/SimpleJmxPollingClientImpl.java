/*
 * Polls exactly the given nodes. Once closed it does nothing. Otherwise it splits the configured
 * nodes against the requested ones into two sets, stops polling the first set and starts polling
 * the second.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Utils;

import java.util.Set;

public class SimpleJmxPollingClientImpl extends BasicJmxPollingClientImpl implements SimpleJmxPollingClient {

    public SimpleJmxPollingClientImpl() {
    }

    public SimpleJmxPollingClientImpl(boolean isAtcSupportRequired) {
        super(isAtcSupportRequired);
    }
    
	@Override
	public void poll(Set<JmxNodeInfo> nodes) {
		LOGGER.logDebugMessage("JMX polling requested exclusively for nodes: " + nodes);
		if (isClosed) {
			LOGGER.logDebugMessage("JMX polling client is closed");
			return;
		}
		Set<JmxNodeInfo>[] cat = Utils.getDifferenceAsPairOfSets(getConfigNodes(), nodes);
		Set<JmxNodeInfo> removed = cat[0];
		Set<JmxNodeInfo> newNodes = cat[1];
		stopPolling(removed);
		startPollingNew(newNodes);

	}

}

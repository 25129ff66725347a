/*
 * Keeps periodic JMX polling running for a set of configured nodes and reconnects to them after
 * failures. Requested nodes go into a configured set, and a discovery task then connects to each
 * one. For every connected node it builds a JmxNodePoller and schedules it at a fixed rate,
 * tracking it in pollingTasks. A small scheduled pool only fires the tasks; each firing is handed
 * to a separate growable pool that does the actual work. Listeners hear when polling starts and
 * stops. The overhead administrator can switch all polling off (ABSOLUTE_LOW) and back on
 * (DEFAULT).
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.ConnectionUtils;
import com.ca.apm.agent.jmxclient.ControlledErrorLogger;
import com.ca.apm.agent.jmxclient.Utils;
import com.ca.apm.agent.jmxclient.atc.JmxAtcService;
import com.wily.introscope.agent.trace.intelligent.Logger;
import com.wily.introscope.agent.transformer.dynamic.IOverheadListener;
import com.wily.introscope.agent.transformer.dynamic.OverheadAdministrator;
import com.wily.introscope.agent.transformer.dynamic.OverheadMode;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

/**
 * Two maps of nodes are kept: configuredNodes holds what callers asked for, and pollingTasks holds
 * what is actually connected and scheduled. The two can differ while a connection is pending or
 * being retried.
 */
class BasicJmxPollingClientImpl implements JmxPollingClient,IOverheadListener {

	/**
	 * Shared by every instance for debug, info and trace output.
	 */
	public static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	/**
	 * Used for connection and discovery failures on remote nodes.
	 */
	private static final ControlledErrorLogger ERROR_LOGGER = Configuration.createErrorLoggerInstance();

	/*
	 * Scheduled futures for each pollingTasks>
	 */
	private final Map<JmxNodeInfo, ContextualFuture> pollingTasks = new ConcurrentHashMap<JmxNodeInfo, ContextualFuture>();
	/**
	 * Nodes the caller wants polled, whether or not they are connected yet. It is a concurrent
	 * set, so discovery threads can read it while callers add and remove entries.
	 */
	private final Set<JmxNodeInfo> configuredNodes = Collections.newSetFromMap(new ConcurrentHashMap<JmxNodeInfo, Boolean>());
	/**
	 * Removal of a node and the final scheduling decision in startPollingNode both run under this
	 * lock. This stops a node that is being removed from ending up with a live scheduled poller.
	 */
	private final Lock configUpdate = new ReentrantLock();

	/**
	 * Thread pool for performing realtime discovery and polling
	 */
	private final ScheduledThreadPoolExecutor schedulingBoundedPool;

	/**
	 * Thread pool that runs the scheduled tasks asynchronously
	 */
	private final ThreadPoolExecutor scalablePool;
	
	/**
	 * Every task scheduled or submitted through this proxy runs on schedulingBoundedPool only long
	 * enough to pass the real task on to scalablePool.
	 */
	private final TaskExecutor scheduledPoolProxy;
	
	/**
	 * Reconnection interval in case JMX connection goes down.Milliseconds
	 */
	private final long reconnectionInterval;

	/**
	 * Indicates whether connection poller has been closed
	 */
	protected volatile boolean isClosed = false;
	
	/**
	 * A plain HashSet with no locking of its own. close() clears it, and later add or remove calls
	 * are refused once isClosed is set.
	 */
	private final Set<JmxPollingEventListener> listeners = new HashSet<JmxPollingEventListener>();
	/**
	 * Always registered as a listener. stopPolling(node) also removes the node from it directly.
	 */
	private final ConnectionStatusUpdater statusUpdater = new ConnectionStatusUpdater();

	/**
	 * Uses the discovery interval as the reconnection delay and turns ATC support on, subject to
	 * configuration.
	 */
	public BasicJmxPollingClientImpl() {
		this(Configuration.getDiscoveryIntervalMillis(),true);
	}

	public BasicJmxPollingClientImpl(boolean isAtcSupportRequired) {
		this(Configuration.getDiscoveryIntervalMillis(),isAtcSupportRequired);
	}

	/**
	 * The order matters. The proxy is built before scalablePool, but it only reads scalablePool
	 * when a task is wrapped, and that happens after construction. Registering with
	 * OverheadAdministrator comes last, so mode changes only arrive once the pools and listeners
	 * exist.
	 */
	private BasicJmxPollingClientImpl(long reconnectionInterval,boolean isAtcSupportRequired) {
		this.reconnectionInterval = reconnectionInterval;

		ScheduledThreadPoolExecutor pool = createNewBoundedThreadPool();
		scheduledPoolProxy = createAbstractExecutorInstance(pool);
		schedulingBoundedPool = pool;
		scalablePool = new TaskTimeoutThreadPool(15L, TimeUnit.SECONDS,scheduledPoolProxy);

		// The ATC listener is added only when the caller asks for it and the configuration also
		// enables the ATC map.
		if(isAtcSupportRequired && Configuration.shouldBuildAtcMap()) {
			listeners.add(new JmxAtcService(schedulingBoundedPool));
		}
		listeners.add(statusUpdater);
		OverheadAdministrator.registerOverheadControlSubscriber(this);
		
	}
	
	
	@Override
	public void startPolling(Set<JmxNodeInfo> nodes) {
		LOGGER.logDebugMessage("JMX polling requested for nodes: " + nodes);
		// Once closed, new requests are logged and dropped, so pools that have been shut down are
		// never used again.
		if (isClosed) {
			LOGGER.logDebugMessage("JMX polling client is closed");
			return;
		}
		startPollingNew(nodes);
	}

	@Override
	public void startPolling(JmxNodeInfo node) {
		startPolling(getAsSet(node));
	}

	@Override
	public void startPolling(String host, int port) {
		startPolling(new JmxNodeInfo(host, port));
	}
	
	@Override
	public Set<JmxNodeInfo> getConfigNodes() {
		// Returns a copy, so callers can iterate over it while nodes are being added or removed.
		return new HashSet<JmxNodeInfo>(configuredNodes);
	}
	
	public int getConfigNodeCount() {
		return configuredNodes.size();
	}

	protected void addToConfigNodes(Set<JmxNodeInfo> nodes) {
		configuredNodes.addAll(nodes);
	}

	protected void addToConfigNodes(JmxNodeInfo node) {
		configuredNodes.add(node);
	}

	/**
	 * Returns true only if the node was configured. stopPolling uses this to decide whether to do
	 * anything further.
	 */
	protected boolean removeConfigNode(JmxNodeInfo node) {
		configUpdate.lock();
		try {
		return configuredNodes.remove(node);
		} finally {
			configUpdate.unlock();
		}
	}

	@Override
	public boolean isPolling(JmxNodeInfo node) {
		return configuredNodes.contains(node);
	}

	/**
	 * A live key-set view of pollingTasks, not a copy.
	 */
	private Set<JmxNodeInfo> getCurrentNodes() {
		return pollingTasks.keySet();
	}
	
	@Override
	public void close() {
		// Polling is stopped first so listeners are notified and callbacks can still use the
		// pools. shutdown lets tasks already handed to scalablePool finish, while shutdownNow
		// cancels the pending schedules.
		if (!isClosed) {
			stopPolling();
			scalablePool.shutdown();
			stopDiscovery();
			listeners.clear();
			isClosed = true;
		}
	}
	
	private void submitDiscoveryTask(final Set<JmxNodeInfo> nodes) {
		scheduledPoolProxy.submit(createDiscoveryTask(nodes));
	}
	
	/**
	 * Does nothing when the new set equals the configured set. Otherwise it stops every node and
	 * restarts with the new set, even nodes that appear in both.
	 */
	@Deprecated
	public void update(Set<JmxNodeInfo> nodes) {
		Set<JmxNodeInfo> existing = getConfigNodes();
		if (!nodes.equals(existing)) {
			LOGGER.logDebugMessage("JMX nodes list changed. "
					+ "Existing nodes: " + existing + ", "
					+ "New nodes: " + nodes);
			// Restart
			LOGGER.logDebugMessage("Restarting polling client");			
			stopPolling();
			startPolling(nodes);
		}
	}
	
	/**
	 * Retries only nodes that are still configured, so a node removed in the meantime is not
	 * reconnected. The retry runs once, reconnectionInterval milliseconds later, and a failure
	 * there calls this method again.
	 */
	private void rediscover(JmxNodeInfo node) {		
		if (getConfigNodes().contains(node)) {
			LOGGER.logDebugMessage("Submitting rediscovery task for server:" + node.getHostPort());
			scheduledPoolProxy.schedule(createDiscoveryTask(getAsSet(node)), reconnectionInterval,
					TimeUnit.MILLISECONDS);
		}
	}
	
	private Runnable createDiscoveryTask(final Set<JmxNodeInfo> nodes) {
		return new Runnable() {				
			// Catches exceptions so one failed discovery run is logged and does not escape the
			// pool thread.
			public void run() {
				try {
					discover(nodes);
				} catch (Exception e) {
					ERROR_LOGGER.logError("JMX Discovery Failed for nodes " + nodes, e);
				}
			}							
		};
	}
	
	private void discover(Set<JmxNodeInfo> jmxNodes) {
		LOGGER.logDebugMessage("Running connection discovery for servers: " + jmxNodes);
		// Nodes are connected one after another in a single task, so a slow connection delays the
		// nodes after it.
		for (JmxNodeInfo node : jmxNodes) {
			startPollingNode(node);							
		}
	}
	
	private ScheduledThreadPoolExecutor createNewBoundedThreadPool() {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(Configuration.getInitialPoolSize(), Utils
				.createNewThreadFactoryInstance("work scheduling thread"));
		executor.setMaximumPoolSize(Configuration.getMaxPoolSize());
		// After shutdown, neither periodic pollers nor pending rediscovery tasks run.
		executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		// Cancelled pollers are removed from the work queue at once instead of waiting there until
		// their due time.
		executor.setRemoveOnCancelPolicy(true);
		return executor;
	}
	
	private void stopDiscovery() {
		if (schedulingBoundedPool != null) {
			schedulingBoundedPool.shutdownNow();
		}
	}

	
	/**
	 * The connection limit applies to the whole request. For example, with 3 nodes configured, 2
	 * requested and a limit of 4, 3 + 2 = 5 > 4, so neither node is added.
	 */
	protected void startPollingNew(Set<JmxNodeInfo> nodes) {
		if (nodes.isEmpty()) {
			return;
		}
		int maxConnections = Configuration.getMaxJmxConnections();
		if (getConfigNodeCount() + nodes.size() > maxConnections) {
			LOGGER.logDebugMessage("Ignoring polling request for new nodes: " + nodes
					+ " because it will make agent exceed Jmx connections limit of " + maxConnections);
			return;
		}
		addToConfigNodes(nodes);		
		LOGGER.logDebugMessage("Using existing executor for polling new nodes: " + nodes);
		submitDiscoveryTask(nodes);
	}
	
	/**
	 * Returns the poller for the node: the existing one, a new one, or null when connecting failed
	 * and a retry was scheduled.
	 */
	private PollingBehavior startPollingNode(final JmxNodeInfo node) {
		boolean isLocalConnection = false;
		try {
			// Check whether jmx polling task is already started.
			ContextualFuture scheduledFuture =pollingTasks.get(node);
			// A poller already exists, so no second connection is opened.
			if (scheduledFuture != null) {
				LOGGER.logDebugMessage("Jmx Poller already exists for server "
						+ node.getConnInfo().getHostPort() + ".Skipped starting new one.");
				return scheduledFuture.getPollingTask();
			}
			
			final JMXConnector connector = ConnectionUtils.getJmxServerConnector(node.getConnInfo());
			MBeanServerConnection mbeanServer=null;
			final JmxConnectionInfo connInfo = node.getConnInfo();
		
			// Port 0 denotes the local platform MBean server
			if(connInfo.getHostPort().endsWith(":0")){
				isLocalConnection=true;
				mbeanServer=ManagementFactory.getPlatformMBeanServer();
			}else{
				mbeanServer = connector.getMBeanServerConnection();
			}

			LOGGER.logInfoMessage("Jmx client successfully connected to server "
					+ node.getConnInfo().getHostPort());
						
			// Listeners are not told about a start while overhead mode is ABSOLUTE_LOW, which
			// matches the schedule being skipped further down.
			if(OverheadMode.ABSOLUTE_LOW != OverheadAdministrator.getOverheadMode()){
				notifyListenersOnStart(node);
			}
			// Runs when the poller stops. It notifies listeners, removes and cancels the schedule,
			// and closes the connector, in that order.
			Runnable onStopCallback = new Runnable() {
				@Override
				public void run() {
					notifyListenersOnStop(node);
					cancelPollingTask(node);
					if (connector != null){
						ConnectionUtils.closeJmxServerConnector(connector);
					}
				}
			};
			// Lets the poller ask for a reconnection through the same delayed rediscovery path
			// used after a connection failure.
			Runnable reregisterCallback = new Runnable() {

				@Override
				public void run() {
					rediscover(node);
				}				
			};
			PollingTask task = new JmxNodePoller(Configuration.getAgent(), mbeanServer, node,
					onStopCallback, reregisterCallback, scheduledPoolProxy);
			ContextualFuture contextFuture=new ContextualFuture(task);
			
			// Another discovery run may have connected the same node at the same moment.
			// putIfAbsent keeps only the first entry. ContextualFuture does not override equals,
			// so the comparison is by identity, and the loser closes its own connector.
			ContextualFuture result= pollingTasks.putIfAbsent(node, contextFuture);
			if (result!=null && !result.equals(contextFuture)) {
				LOGGER.logDebugMessage("Jmx Poller already exists(2) for server  "
						+ node.getConnInfo().getHostPort());
				if (connector != null){
					ConnectionUtils.closeJmxServerConnector(connector);
				}
			} else {
				// Try to reserve spot for next task
				configUpdate.lock();
				try {

					// Checked under configUpdate. If stopPolling removed the node first, isPolling
					// is false and the task is stopped here. If the schedule is set up first,
					// stopPolling then finds the entry and stops it.
					if (isPolling(node) && pollingTasks.get(node) == contextFuture
							&& OverheadMode.ABSOLUTE_LOW != OverheadAdministrator.getOverheadMode()) {
						// Uses the three-argument overload, which starts immediately (delay 0) and
						// then repeats at the node's configured polling interval.
						ScheduledFuture<?> future = scheduledPoolProxy.scheduleAtFixedRate(task,
								Configuration.getPollingIntervalMillis(node),
								TimeUnit.MILLISECONDS);
						contextFuture.setFuture(future);
						LOGGER.logDebugMessage("Scheduled Poller for server " + node.getConnInfo().getHostPort());
					} else {
						LOGGER.logDebugMessage("Skipped creating poller for server: " + node.getConnInfo().getHostPort() + " Because it has been removed from target nodes or stopped");
						task.stop();
					}
				} finally {
					configUpdate.unlock();
				}
			}
			logDiagnosticInfo();
			return task;
		} catch (Throwable e) {
			// Failures on the local connection are logged as warnings with details at debug level.
			// Remote failures go to the error logger. Both cases schedule a retry.
			if(isLocalConnection){
				LOGGER.logWarningMessage("JMX Connection Failed to Server " + node.getConnInfo().getHostPort());
				LOGGER.logDebugMessage("JMX Connection Exception: ", e);
				
			}else{
				ERROR_LOGGER.logError("JMX Connection Failed to Server "
						+ node.getConnInfo().getHostPort() , e);
			}
			rediscover(node);
			return null;
		}
	}
	
	private void notifyListenersOnStart(JmxNodeInfo node) {
		for (JmxPollingEventListener listener : listeners) {
			listener.notifyOnPollingStart(node);
		}
	}
	
	private void notifyListenersOnStop(JmxNodeInfo node) {
		for (JmxPollingEventListener listener : listeners) {
			listener.notifyOnPollingStop(node);
		}
	}
	
	private void cancelPollingTask(JmxNodeInfo node) {
		// Removing the entry first lets a later discovery run for this node start a fresh poller.
		ContextualFuture cf = pollingTasks.remove(node);
		if (cf != null) {
			logDiagnosticInfo();
			ScheduledFuture<?> pollingTask = cf.getFuture();
			if (pollingTask != null
					&& (pollingTask.cancel(true))) {
				LOGGER.logDebugMessage("Cancelled polling task for node: " + node);
			}
		}
	}

	@Override
	public void stopPolling(JmxNodeInfo node) {
		LOGGER.logDebugMessage("Stopping JMX polling for node: " + node);
		if (LOGGER.isTraceEnabled()) {
			LOGGER.logTraceMessage("Current configured nodes: " + getConfigNodes());
		}
		// Nodes that were never configured are ignored. For configured nodes, stopping the poller
		// is expected to run its onStop callback, which removes the map entry.
		if (removeConfigNode(node)) {
			ContextualFuture cf=pollingTasks.get(node);
			if(cf!=null){
				cf.getPollingTask().stop();
			}
			statusUpdater.remove(node);
		}
	}

	@Override
	public void stopPolling(Set<JmxNodeInfo> nodes) {
		for (JmxNodeInfo node : nodes) {
			stopPolling(node);
		}
	}

	private void stopPolling() {
		LOGGER.logDebugMessage("Stopping polling client");
		// Works on a copy of the configured nodes, because stopPolling(node) removes entries while
		// the loop runs.
		for (JmxNodeInfo node : getConfigNodes()) {
			stopPolling(node);
			notifyListenersOnStop(node);
		}		
	}
	
	private static Set<JmxNodeInfo> getAsSet(JmxNodeInfo node) {
		Set<JmxNodeInfo> nodes = new HashSet<JmxNodeInfo>();
		nodes.add(node);
		return nodes;
	}
	
		
	/**
	 * Pairs a poller with its schedule. The future stays null until scheduling succeeds, so
	 * readers must allow for null.
	 */
	private class ContextualFuture {
		private volatile ScheduledFuture<?> future;
		private final PollingTask task;
		/**
		 * The future is volatile because it is set under configUpdate but read by
		 * cancelPollingTask without the lock.
		 */
		ContextualFuture(PollingTask task) {
			this.task = task;
		}
		public ScheduledFuture<?> getFuture() {
			return future;
		}
		
		public void setFuture(ScheduledFuture<?> future) {
			this.future = future;
		}
		public PollingTask getPollingTask() {
			return task;
		}
	}
	
	/**
	 * Every method wraps the task in an AsyncTask. The scheduled pool's threads therefore only
	 * hand work to scalablePool, and a slow poll cannot hold up other nodes' timers.
	 */
	private TaskExecutor createAbstractExecutorInstance(final ScheduledThreadPoolExecutor schedulingBoundedPool) {
		return new TaskExecutor() {
			@Override
			public ScheduledFuture<?> scheduleAtFixedRate(Runnable task,
					long period, TimeUnit unit) {
				return scheduleAtFixedRate(task, 0, period, unit);
			}

			@Override
			public ScheduledFuture<?> scheduleAtFixedRate(Runnable task,
					long delay, long period, TimeUnit unit) {
				return wrapAsAsyncFuture(schedulingBoundedPool
						.scheduleAtFixedRate(wrapAsAsyncTask(task), delay,
								period, unit));
			}

			@Override
			public ScheduledFuture<?> schedule(Runnable task, long period,
					TimeUnit unit) {
				return wrapAsAsyncFuture(schedulingBoundedPool.schedule(wrapAsAsyncTask(task), period,
						unit));
			}

			@Override
			public Future<?> submit(Runnable task) {
				return new AsyncFuture<>(schedulingBoundedPool.submit(wrapAsAsyncTask(task)));
			}
			
			private Runnable wrapAsAsyncTask(Runnable task) {
				return new AsyncTask(scalablePool, task);
			}
			
			private ScheduledFuture<?> wrapAsAsyncFuture(ScheduledFuture<?> future) {
				return new AsyncScheduledFuture<>(future);
			}

			
		};
	}
	
	/**
	 * run() returns as soon as the task is queued on the pool, so the task's own exceptions and
	 * run time stay inside that pool.
	 */
	private static class AsyncTask implements Runnable {
		
		private final ThreadPoolExecutor pool;
		private final Runnable task;
		
		AsyncTask(ThreadPoolExecutor pool, Runnable task) {
			this.pool = pool;
			this.task = task;
		}
		
		public void run() {
			pool.submit(task);
		}
	}
	
	/**
	 * Cancel and isCancelled are passed through to the delegate. isDone and get throw, because the
	 * delegate completes when the hand-off does, not when the real task finishes.
	 */
	private static class AsyncFuture<T> implements Future<T> {

		final Future<T> delegate;
		
		AsyncFuture(Future<T> future) {
			this.delegate = future;
		}
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return delegate.cancel(mayInterruptIfRunning);
		}

		@Override
		public boolean isCancelled() {
			return delegate.isCancelled();
		}

		@Override
		public boolean isDone() {
			throw new UnsupportedOperationException("not supported");
		}

		@Override
		public T get() throws InterruptedException, ExecutionException {
			throw new UnsupportedOperationException("not supported");
		}

		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException,
				ExecutionException, TimeoutException {
			throw new UnsupportedOperationException("not supported");
		}
	}
	
	/**
	 * Keeps a ScheduledFuture-typed reference, so the delay and ordering calls can reach the
	 * scheduled delegate.
	 */
	private static class AsyncScheduledFuture<T> extends AsyncFuture<T> implements ScheduledFuture<T> {

		final ScheduledFuture<T> delegate;
		
		AsyncScheduledFuture(ScheduledFuture<T> future) {
			super(future);
			this.delegate = future;
		}
		@Override
		public long getDelay(TimeUnit unit) {
			return delegate.getDelay(unit);
		}

		@Override
		public int compareTo(Delayed o) {
			return delegate.compareTo(o);
		}
	}

	@Override
	public boolean addEventListener(JmxPollingEventListener listener) {
		// Returns false without change once the client is closed.
		return isClosed? false : listeners.add(listener);
	}
	
	@Override
	public boolean removeEventListener(JmxPollingEventListener listener) {
		return isClosed? false : listeners.remove(listener);
	}
	
	private void logDiagnosticInfo() {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.logTraceMessage("pollingTasks size = " + pollingTasks.size());
			LOGGER.logTraceMessage("pollingTasks = " + pollingTasks);
			LOGGER.logTraceMessage("schedulingBoundedPool queue size = " + schedulingBoundedPool.getQueue().size());
			LOGGER.logTraceMessage("schedulingBoundedPool active thread count = "+schedulingBoundedPool.getActiveCount());
			LOGGER.logTraceMessage("scalablePool active thread count = "+scalablePool.getActiveCount());
		}
	}

	/**
	 * ABSOLUTE_LOW stops every current poller. DEFAULT rediscovers all configured nodes when the
	 * client is open, and then also calls startPolling for each node and notifies listeners on
	 * start. Any other mode changes nothing.
	 */
	public void setOverheadMode(OverheadMode overheadMode) {
		if(overheadMode == OverheadMode.ABSOLUTE_LOW){
			// Stopping the pollers through their callbacks removes them from pollingTasks but
			// leaves configuredNodes intact, so DEFAULT can bring them back.
			for (ContextualFuture cf : pollingTasks.values()) {
				cf.getPollingTask().stop();
			}
		}
		if (overheadMode == OverheadMode.DEFAULT && !isClosed) {
			Set <JmxNodeInfo> nodes = getConfigNodes();
			submitDiscoveryTask(nodes); 
			for (JmxNodeInfo node:nodes){
				startPolling(node);
				notifyListenersOnStart(node);
			}
		}
		
	}

	/**
	 * Always returns null.
	 */
	public OverheadMode getCurrentOverheadMode() {
		return null;
	}
	
	/**
	 * Nodes that currently have a poller entry, returned as a live view of the map's keys.
	 */
	public Set<JmxNodeInfo> getActiveNodes() {
		return pollingTasks.keySet();
	}

}

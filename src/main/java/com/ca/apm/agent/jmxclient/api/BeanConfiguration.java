/*
 * Builds and keeps the JMX bean pollers for one server node. A config provider returns, per bean,
 * config elements keyed by attribute or operation name. createSubscribersMap matches these against
 * each bean's MBeanInfo to build attribute and operation subscribers, and createJmxBeanPollers
 * groups them into one JmxBeanPoller per bean. getPollersForServerNode runs that build once,
 * either on the caller's thread or on a fixed-rate schedule, and can also schedule a soft-sync
 * task that rebuilds whenever the server's MBean count changes. Subscribers are cached by metric
 * name in metricMap, so later builds reuse them, and close cancels every scheduled task.
 */
package com.ca.apm.agent.jmxclient.api;

import com.ca.apm.agent.jmxclient.Configuration;
import com.ca.apm.agent.jmxclient.Utils;
import com.ca.apm.agent.jmxclient.metrics.ListenerFactoriesRepo;
import com.ca.apm.agent.jmxclient.metrics.MetricType;
import com.ca.apm.agent.jmxclient.metrics.MetricValueListener;
import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;
import com.ca.apm.agent.jmxclient.metrics.MultiValueAdaptor;
import com.ca.apm.agent.jmxclient.metrics.ValueAdder;
import com.ca.apm.agent.jmxclient.metrics.ValueMultiplier;
import com.ca.apm.agent.jmxclient.springboot.actuator.ActuatorAdapter;
import com.ca.apm.agent.jmxclient.springboot.actuator.MetricsBeanConfig;
import com.ca.apm.agent.jmxclient.springboot.actuator.WebsphereBeanConfig;
import com.wily.introscope.agent.trace.intelligent.Logger;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * Hold JMX Poller configuration for a server node.
 *
 */
public class BeanConfiguration {
	
	/**
	 * Pairs each supported value kind with the class that a listener factory's isSupportedType
	 * check receives and with a default metric type.
	 */
	public enum AttributeValueType {
		LONG(Long.class, MetricType.COUNTER),
		INTEGER(Integer.class, MetricType.COUNTER),
		FLOAT(Integer.class, MetricType.COUNTER),
		DOUBLE(Integer.class, MetricType.COUNTER),
		STRING(String.class, MetricType.STRING),
		BOOLEAN(Boolean.class, MetricType.BOOLEAN);
		
		private Class<?> valueType;
		private MetricType defaultMetricType;
		
		/**
		 * Leaves defaultMetricType null; none of the six constants declared here use this
		 * constructor.
		 */
		AttributeValueType(Class<?> valueType) {
			this.valueType = valueType;
		}
		
		AttributeValueType(Class<?> valueType, MetricType metricType) {
			this.valueType = valueType;
			this.defaultMetricType = metricType;
		}
		
		public Class<?> getValueTypeClass() {
			return valueType;
		}

		public MetricType getDefaultMetricType() {
			return defaultMetricType;
		}
	}
	
	/**
	 * Supplies, per bean, a map from attribute or operation name to the config elements that want
	 * metrics from it; an empty outer map makes createSubscribersMap return an empty result.
	 */
	interface ConfigProvider {
		Map<ObjectName, Map<String, Set<BeanConfigElement>>> getConfig();
	}
	
	private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();

	private final MBeanServerConnection server;
	private final JmxNodeInfo nodeInfo;
	private final TaskExecutor taskExecutor;
	private final ConfigProvider configProvider;
	/**
	 * Replaced as a whole by the config task, so readers see either the old or the new complete
	 * set; it starts as an empty set rather than null.
	 */
	private final AtomicReference<Set<JmxBeanPoller>> nodePollersRef;
	/**
	 * Set only after every scheduling step has succeeded, so an exception during setup leaves it
	 * false and the next getPollersForServerNode call tries again.
	 */
	private final AtomicBoolean submittedConfigTask;
	private final JmxMetricNameFormatter formatter;
	/**
	 * MBean count recorded right after the last config build, or -1 if fetching it failed; the
	 * soft-sync task compares the live count against it.
	 */
	public final AtomicInteger count;
	/**
	 * Filled by getPollersForServerNode and emptied by close.
	 */
	private final Set<ScheduledFuture<?>> futures;
	/**
	 * Keyed by formatted metric name; a hit returns the existing subscriber, so config elements
	 * that format to the same name share one subscriber. Entries are never removed here, so each
	 * rebuild reuses subscribers from earlier builds.
	 */
	private Map<String, JmxAttributeOperationSubscriber> metricMap = new ConcurrentHashMap<String, JmxAttributeOperationSubscriber>();

	
	/*
	 * A map of all supported Attribute types and its corresponding value type. All other attribute values will be ignored.
	 */
	public final static Map<String, AttributeValueType> SUPPORTED_VALUE_TYPES = new HashMap<String, AttributeValueType>();
	
	static {
		// Keys are the type strings reported by MBeanAttributeInfo.getType(), either primitive
		// names or fully qualified class names; a type not listed yields null, and the listener
		// builders then skip the attribute unless a value transformer is configured.
		SUPPORTED_VALUE_TYPES.put("long", AttributeValueType.LONG);
		SUPPORTED_VALUE_TYPES.put("java.lang.Long", AttributeValueType.LONG);
		SUPPORTED_VALUE_TYPES.put("int", AttributeValueType.INTEGER);
		SUPPORTED_VALUE_TYPES.put("float", AttributeValueType.INTEGER);
		SUPPORTED_VALUE_TYPES.put("java.lang.Integer", AttributeValueType.INTEGER);
		SUPPORTED_VALUE_TYPES.put("double", AttributeValueType.LONG); //Need to check
		SUPPORTED_VALUE_TYPES.put("java.lang.Number", AttributeValueType.LONG); //Need to Check
		SUPPORTED_VALUE_TYPES.put("java.lang.String", AttributeValueType.STRING);
		SUPPORTED_VALUE_TYPES.put("java.lang.Boolean", AttributeValueType.BOOLEAN);
		SUPPORTED_VALUE_TYPES.put("java.lang.Object", AttributeValueType.LONG);
		SUPPORTED_VALUE_TYPES.put("java.lang.Double", AttributeValueType.DOUBLE);
	}
	
	/**
	 * Keys are lower-cased object name strings, so a lookup must lower-case the name first;
	 * several keys can map to one shared handler instance.
	 */
	private final Map<String, JmxCustomBeanConfig> customBeanConfigLowercaseMap = new HashMap<String, JmxCustomBeanConfig>();
	
	/**
	 * Order matters: server and nodeInfo are assigned before addJmxCorIdToVertex uses them. The
	 * provider is chosen once: with auto config on, a MixedConfigProvider combines a bean query
	 * with the custom module config; otherwise only the custom config is used.
	 */
	public BeanConfiguration(MBeanServerConnection server,
			JmxNodeInfo nodeInfo,
			Set<ObjectName> blackListedBeans, 
			TaskExecutor taskExecutor) {
	    this.futures = new HashSet<ScheduledFuture<?>>();
		this.nodePollersRef = new AtomicReference<Set<JmxBeanPoller>>();
		this.count = new AtomicInteger();
		this.submittedConfigTask = new AtomicBoolean();
		this.server = server;
		this.nodeInfo = nodeInfo;
		this.taskExecutor = taskExecutor;
		this.formatter = new BasicJmxMetricNameFormatter(nodeInfo);
		nodePollersRef.set(Collections.<JmxBeanPoller>emptySet());
		
		JmxMetricInfo metricInfo = nodeInfo.getMetricInfo();
		boolean autoConfigEnabled = metricInfo.isAutoConfigEnabled();
		CustomConfigProvider customConfig = new CustomConfigProvider(server, nodeInfo, metricInfo.getConfigModulePaths());
		addJmxCorIdToVertex();
		if (autoConfigEnabled) {
			// The query combines white-list patterns, black-list patterns and the explicitly
			// black-listed bean names passed in.
			QueryExp queryExp = Utils.jmxQueryExp(metricInfo.getWhiteListPatterns(), metricInfo.getBlackListPatterns(), blackListedBeans);
			configProvider = new MixedConfigProvider(server, nodeInfo, queryExp, customConfig, this);
		} else {
			configProvider = customConfig;
		}
		
		MetricsBeanConfig customBeanConfig = new MetricsBeanConfig(server, nodeInfo, this);
		// These three object names share one MetricsBeanConfig instance.
		customBeanConfigLowercaseMap.put("org.springframework.boot:name=metrics,type=endpoint", customBeanConfig);
		customBeanConfigLowercaseMap.put("org.springframework.boot:name=metricsendpoint,type=endpoint", customBeanConfig);
		customBeanConfigLowercaseMap.put("org.springframework.boot:name=dumpendpoint,type=endpoint", customBeanConfig);
		
		customBeanConfigLowercaseMap.put("websphere:feature=kernel,name=serverendpointcontrol", new WebsphereBeanConfig(server));
	}
	
	/**
	 * Same as the main constructor, with no black-listed beans.
	 */
	public BeanConfiguration(MBeanServerConnection server,
			JmxNodeInfo nodeInfo,
			TaskExecutor taskExecutor) {
		this(server, nodeInfo, Collections.<ObjectName>emptySet(), taskExecutor);
	}

	/**
	 * Returns the cached pollers when there are any. Otherwise the first call sets up the config
	 * task; with a positive interval the task only runs on the executor, so this call may still
	 * return the empty set. After a successful setup, an empty build result is returned as it is
	 * and nothing is scheduled again.
	 */
	public Set<JmxBeanPoller> getPollersForServerNode() {
		final Set<JmxBeanPoller> pollers = nodePollersRef.get();
		if (pollers.size() > 0) {
			return pollers;
		}
		
		if (!submittedConfigTask.get()) {
			try {
				// An interval of zero or less means no periodic sync: the task runs once, right
				// here.
				long period = nodeInfo.getMetricInfo().getConfigSyncInterval();
				final Runnable configTask = new Runnable() {
					@Override
					public void run() {
						// Pollers are replaced before the count is stored, so the count belongs to
						// the build just published.
						nodePollersRef.set(createJmxBeanPollers());
						count.set(getMbeanCount());
					}
				};
				if (period > 0) {
					futures.add(taskExecutor.scheduleAtFixedRate(configTask, period, TimeUnit.MILLISECONDS));
				} else {
					// Runs on the caller's thread, so the pollers are already in place when the
					// method returns below.
					configTask.run(); //synchronous run
				}
				if (Configuration.isSoftSyncEnabled()) {
					//set up another thread to find mbean count and reset config.
					Runnable softSyncTask = new Runnable() {
						public void run() {
							// Called on every soft-sync run; it feeds the comparison below.
							int mbeanCount = getMbeanCount();
							if (LOGGER.isDebugEnabled()) {
								LOGGER.logDebugMessage(new StringBuilder("mbean count for jmx server '").append(nodeInfo.getHostPort()).append("' : ").
										append(mbeanCount).toString());	
							}
							// Any change triggers a full rebuild. For example, a build that saw
							// 120 beans followed by a live count of 123 reruns configTask. A
							// failed fetch returns -1, which also differs from a good stored count
							// and so forces a rebuild.
							if (mbeanCount != count.get()) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.logDebugMessage(new StringBuilder("Reset config: jmx server ").append(nodeInfo.getHostPort()).toString());
								}
								configTask.run();
							}
						}
					};
					//Start after 1 min and then run at every configured interval
					futures.add(taskExecutor.scheduleAtFixedRate(softSyncTask,  1 * 60 * 1000, Configuration.getSoftSyncInterval(), TimeUnit.MILLISECONDS));
				}
				
				// Reached only if both scheduling calls succeeded.
				submittedConfigTask.set(true);
			} catch (Exception e) {
				// Logged only at debug level; the flag stays false, so setup is retried on the
				// next call.
				LOGGER.logDebugMessage(e.getMessage(), e);
			}
		}

		return nodePollersRef.get();
	}
	
	/**
	 * Returns the server's MBean count, or -1 when the remote call throws IOException; other
	 * exceptions are not caught here.
	 */
	private int getMbeanCount() {
		try {
			return server.getMBeanCount();
		} catch (IOException e) {
			LOGGER.logDebugMessage("Error while fetching mbean count", e);
		}
		return -1;
	}

	/**
	 * Creates one poller per bean in the subscriber map, including beans whose subscriber list
	 * ended up empty.
	 */
	private Set<JmxBeanPoller> createJmxBeanPollers() {
		//Get map of subscribers
		Map<ObjectName, List<JmxAttributeOperationSubscriber>> suscribersMap = createSubscribersMap();
		// An empty subscriber map yields the shared immutable empty set, which
		// getPollersForServerNode treats as "no pollers yet".
		if (suscribersMap.isEmpty())
			return Collections.<JmxBeanPoller>emptySet();

		//Create pollers
		Set<JmxBeanPoller> beanPollers = new HashSet<JmxBeanPoller>();
		for (Map.Entry<ObjectName, List<JmxAttributeOperationSubscriber>> entry : suscribersMap.entrySet()) {
			beanPollers.add(new JmxBeanPoller(entry.getKey(), entry.getValue()));
		}	
		return beanPollers;
	}
	
	/**
	 * For each configured bean, fetches its MBeanInfo. For each attribute, it reads the current
	 * value and, if the read gives a non-null value and the attribute is configured, builds
	 * attribute subscribers. Then it builds operation subscribers for each configured operation
	 * name. An exception for one bean, such as getMBeanInfo failing, is logged and skips only that
	 * bean.
	 */
	private Map<ObjectName, List<JmxAttributeOperationSubscriber>> createSubscribersMap() {
		//Map of ObjectName Vs List of Attribute subscribers for that bean.
		Map<ObjectName, List<JmxAttributeOperationSubscriber>> suscribersMap = new HashMap<ObjectName, List<JmxAttributeOperationSubscriber>>();

		// Get Bean config
		Map<ObjectName, Map<String, Set<BeanConfigElement>>> configElements = configProvider.getConfig();
		// keySet is a view of the provider's map, iterated below.
		Set<ObjectName> names = configElements.keySet();
		if (configElements.size() == 0) {
			LOGGER.logDebugMessage("No Mbeans found that match the filter criteria");
			return Collections.<ObjectName, List<JmxAttributeOperationSubscriber>> emptyMap();
		}
		
		for (ObjectName name : names) {
			try {
				Map<String, Set<BeanConfigElement>> atConfigMap = configElements.get(name);
				List<JmxAttributeOperationSubscriber> subscribers = new ArrayList<JmxAttributeOperationSubscriber>();
				// Fetched even when the bean has no config map, so a bean that cannot be described
				// is dropped instead of receiving an empty list.
				MBeanInfo beanInfo = server.getMBeanInfo(name);
				if (atConfigMap != null) {
					MBeanAttributeInfo[] atInfos = beanInfo.getAttributes();
					for (MBeanAttributeInfo atInfo : atInfos) {
						Object value = null;
						try {
							// A live read that only checks the attribute can be read now; the
							// value itself is discarded, and a throwing or null read means no
							// subscriber for that attribute.
							value = server.getAttribute(name, atInfo.getName());	
						} catch (Exception e) {
							LOGGER.logDebugMessage(new StringBuilder("Error creating Subscriber for attribute - ").append(atInfo.getName()).toString());
						}
						if (value != null) {
							Set<BeanConfigElement> atConfigElements = atConfigMap.get(atInfo.getName());
							if (atConfigElements != null) {
								subscribers.addAll(createAttributeSubscribers(name, beanInfo, atInfo, atConfigElements));
							}
						}
					}
					MBeanOperationInfo[] opInfos = beanInfo.getOperations();
					for (MBeanOperationInfo opInfo : opInfos) {
						// Operations are looked up by name in the same map as attributes, so
						// overloads of one name all receive the same elements;
						// getOperationSubscriber then filters them by parameter count.
						Set<BeanConfigElement> opConfigElements = atConfigMap.get(opInfo.getName());
						if (opConfigElements != null) {
							subscribers.addAll(createOperationSubscribers(name, beanInfo, opInfo, opConfigElements));
						}
					}
				}
				// Stored even when empty, so the bean still gets a poller.
				suscribersMap.put(name, subscribers);
			} catch(Exception e) {
				LOGGER.logDebugMessage(new StringBuilder("Got exception while creating subscribers for jmx server: ").append(nodeInfo.getHost()).toString(), e);
			}
		}
		return suscribersMap;
	}
		
	/**
	 * Collects one subscriber per element and drops elements for which getAttributeSubscriber
	 * returned null.
	 */
	private Set<JmxAttributeOperationSubscriber> createAttributeSubscribers(ObjectName name, MBeanInfo beanInfo, MBeanAttributeInfo atInfo, Set<BeanConfigElement> elements) {
		Set<JmxAttributeOperationSubscriber> subscribers = new HashSet<JmxAttributeOperationSubscriber>();
		for (BeanConfigElement element : elements) {
			JmxAttributeOperationSubscriber e = getAttributeSubscriber(element, name, beanInfo, atInfo);
			if(e != null)
			   subscribers.add(e);
		}
		return subscribers;
	}
	
	/**
	 * Returns null when the element has no metric type. The value type comes from the attribute's
	 * declared type string, so "java.lang.Long" gives LONG and an unlisted type gives null. A
	 * cached subscriber for the formatted name is returned before any listener is built. Metric
	 * types other than the four handled here leave the listener null, so no subscriber is made.
	 */
	private JmxAttributeOperationSubscriber getAttributeSubscriber(BeanConfigElement element, ObjectName objectName, MBeanInfo beanInfo, MBeanAttributeInfo atInfo) {
		MetricType metricType = element.getMetricTypeEnum();
		if (metricType == null) {
			return null;
		}
		AttributeValueType attValueType = SUPPORTED_VALUE_TYPES.get(atInfo.getType());

		// Attribute info is passed and operation info is null, so the formatter builds the name
		// from the attribute.
		String metricName = formatter.format(element.getMetricName(), element.getObjectName(), objectName, beanInfo, atInfo, null);
		if (metricMap.get(metricName) != null) {
			return metricMap.get(metricName); 
		}
		
		MetricValueListener<?> listener = null;
		if (MetricType.COUNTER == metricType ) {
			listener = createNumberMetricListener(ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY, metricName, element, attValueType);
		} else if (MetricType.INTERVAL_COUNTER == metricType) {
			listener = createNumberMetricListener(ListenerFactoriesRepo.PER_INTERVAL_COUNTER_FACTORY, metricName, element, attValueType);
    	} else if (MetricType.RATE == metricType) {
    		listener = createNumberMetricListener(ListenerFactoriesRepo.RATE_FACTORY, metricName, element, attValueType);
    	} else if (MetricType.STRING == metricType || MetricType.STRING_EVENT == metricType) {
    		listener = createStringMetricListener(ListenerFactoriesRepo.STRING_FACTORY, metricName, element, attValueType);
    	}
    	if (listener == null) {
    		return null;
    	}
		AttributeSubscriber subscriber = new AttributeSubscriber(objectName, atInfo.getName(), listener);
		// Cached only after a listener was successfully built.
		metricMap.put(metricName, subscriber); 
		return subscriber;
	}
	
	/**
	 * Same collection as for attributes: one subscriber per element, nulls dropped.
	 */
	private Collection<? extends JmxAttributeOperationSubscriber> createOperationSubscribers(ObjectName name, MBeanInfo beanInfo, MBeanOperationInfo opInfo, Set<BeanConfigElement> elements) {
		Set<JmxAttributeOperationSubscriber> subscribers = new HashSet<JmxAttributeOperationSubscriber>();
		for (BeanConfigElement element : elements) {
			JmxAttributeOperationSubscriber e = getOperationSubscriber(element, name, beanInfo, opInfo);
			if (e != null)
				subscribers.add(e);
		}
		return subscribers;
	}
	
	/**
	 * Needs an operation name, and the configured parameter count must equal the signature length.
	 * Each parameter string is converted by its declared type, and "n/a" means empty. For example,
	 * signature (java.lang.String, [J) with parameters "n/a" and "1,2" gives "" and long[]{1, 2}.
	 * The operation is then invoked once; a parse error, an unhandled type or a failed invoke
	 * returns null.
	 */
	private JmxAttributeOperationSubscriber getOperationSubscriber(BeanConfigElement element, ObjectName name, MBeanInfo beanInfo, MBeanOperationInfo opInfo) {
		if (element.getOperationName() != null) {
			//find out all params. In case there is a type other than those covered here, ignore that element
			int paramsCount = opInfo.getSignature().length;
			// A null parameter list counts as zero, so a no-argument operation matches an element
			// with no parameters.
			int paramsCountInConfig = element.getOperationParameters() == null ? 0 : element.getOperationParameters().size();
			if (paramsCount != paramsCountInConfig) {
				return null;
			}
			//create param sig and params array
			final String[] opSig = new String[paramsCount];
			final Object[] opParams = new Object[paramsCount];
			
			try {
				for (int i = 0; i < paramsCount; i++) {
					opSig[i] = opInfo.getSignature()[i].getType();
					String param = element.getOperationParameters().get(i);
					// Type names are compared ignoring case against the class names of the few
					// supported types.
					if (opSig[i].equalsIgnoreCase(String.class.getName())) {
						opParams[i] = param.equalsIgnoreCase("n/a") ? "" : param;
					} else if (opSig[i].equalsIgnoreCase(List.class.getName())) {
						// "a,b" becomes a mutable ArrayList [a, b]; Arrays.asList alone would be
						// fixed-size.
						opParams[i] = param.equalsIgnoreCase("n/a") ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(param.split(",")));
					} else if (opSig[i].equalsIgnoreCase(new String[0].getClass().getName())) { //For an array of strings. name of class is [Ljava.lang... so call it this way to be sure
						opParams[i] = param.equalsIgnoreCase("n/a") ? new String[0] : param.split(",");
					} else if (opSig[i].equalsIgnoreCase(long.class.getName())) {
						// A non-numeric value throws NumberFormatException, which the catch below
						// turns into null.
						opParams[i] = Long.parseLong(param);
					} else if (opSig[i].equalsIgnoreCase(new long[0].getClass().getName())) {//name of class is [J
						if (!param.equalsIgnoreCase("n/a")) {
							String[] splitParam = param.split(",");
							long[] longParams = new long[splitParam.length];
							int index = 0;
							for (String value : splitParam) {
								// Each comma-separated piece is parsed in order; "3,x" fails on
								// "x" and drops the element.
								longParams[index++] = Long.parseLong(value);
							}
							opParams[i] = longParams;
						} else {
							opParams[i] = new long[0]; //null not allowed. Invoking a getter with no param from configured element is more work
						}
					} else if (opSig[i].equalsIgnoreCase(boolean.class.getName())) {
						opParams[i] = Boolean.parseBoolean(param);
					} else {
						// Types such as int or java.lang.Integer are not handled, so the whole
						// element is skipped.
						return null; //dont known how to handle rest of the types.
					}
				}
				// The result is discarded; the call only proves that the operation can be invoked
				// with these arguments.
				server.invoke(name, element.getOperationName(), opParams, opSig);
			} catch (Exception e) {
				return null; //Don't create listener
			} 
			
			
			MetricType metricType = element.getMetricTypeEnum();
			// Multi-valued operations may omit the metric type, because their listener is chosen
			// below without it.
			if (metricType == null && element.isSingleValueTransfomer()) { //metric type is required in case of a single-valued transfomer
				return null; 
			}
			
			String metricName = formatter.format(element.getMetricName(), element.getObjectName(), name, beanInfo, null, opInfo);
			if (metricMap.get(metricName) != null) {
				return metricMap.get(metricName); 
			}
			
			MetricValueListener<?> listener = null;
			// Multi-valued results go to a MultiValueAdaptor around the named transformer, or
			// otherwise to an ActuatorAdapter built with the node's metric info.
			if (!element.isSingleValueTransfomer()) {
				if (element.getValueTransformer() != null) {
					//If special transformer is specified as a transformer for multi-valued op, the its multiple values wont be handled.
					MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
					listener = new MultiValueAdaptor(transformer, metricName);
				} else { //Bean names etc could be supplied by a transformer.
					listener = new ActuatorAdapter<Object, Object>(metricName, nodeInfo.getMetricInfo());
				}
			} else if (MetricType.COUNTER == metricType ) {
				// Operation results have no declared attribute type, so the factory checks use a
				// fixed value type per metric kind: LONG here, STRING and BOOLEAN below.
				listener = createNumberMetricListener(ListenerFactoriesRepo.FLUCTUATING_COUNTER_FACTORY, metricName, element, AttributeValueType.LONG);
			} else if (MetricType.INTERVAL_COUNTER == metricType) {
				listener = createNumberMetricListener(ListenerFactoriesRepo.PER_INTERVAL_COUNTER_FACTORY, metricName, element, AttributeValueType.LONG);
			} else if (MetricType.RATE == metricType) {
				listener = createNumberMetricListener(ListenerFactoriesRepo.RATE_FACTORY, metricName, element, AttributeValueType.LONG);
			} else if (MetricType.STRING == metricType || MetricType.STRING_EVENT == metricType) {
				listener = createStringMetricListener(ListenerFactoriesRepo.STRING_FACTORY, metricName, element, AttributeValueType.STRING);
			} else if (MetricType.BOOLEAN == metricType) {
				listener = createBooleanMetricListener(ListenerFactoriesRepo.BOOLEAN_FACTORY, metricName, element, AttributeValueType.BOOLEAN);
			}

			if (listener == null) {
				return null;
			}
			
			// The subscriber keeps the signature and argument arrays built above for later
			// invocations.
			OperationSubscriber subscriber = new OperationSubscriber(name, element.getOperationName(), opSig, opParams, listener);			
			metricMap.put(metricName, subscriber); 
			return subscriber;
		}
		// Elements without an operation name never produce operation subscribers.
		return null;
	}
	
	/**
	 * A named value transformer takes priority and wraps the factory's listener without any type
	 * check. Otherwise the value type must be known and accepted by the factory. Then at most one
	 * numeric transformer is added: a factor other than 1 wins over an addition other than 0,
	 * which wins over a special transformer. For example, factor 2 with addition 5 gives only a
	 * multiplier.
	 */
	private MetricValueListener<?> createNumberMetricListener(ListenerFactoriesRepo.MetricValueListenerFactory<Number> fac, String metricName, BeanConfigElement element, AttributeValueType attValueType) {
		if (element.getValueTransformer() != null) {
			MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
			// If no transformer instance is obtained, control falls through to the type-checked
			// path below.
			if (transformer != null) {
				return ListenerFactoriesRepo.GENERIC_ADAPTOR_FACTORY.createMetricListener(transformer, fac.createMetricListener(metricName));
			}
		} 
		if (attValueType == null) {
			LOGGER.logWarningMessage(new StringBuilder("Noticed Unsupported value type for bean: ").append(element.getObjectName())
					.append(", attribute: ").append(element.getAttribute())
					.append(". Ignoring it for metric reporting.")
					.toString());
			return null;
		}
		
		MetricValueListener<Number> listener = null;
		if (fac.isSupportedType(attValueType.getValueTypeClass())) {
			listener = fac.createMetricListener(metricName);
			// add the multiplier if configured
			MetricValueTransformer<Number, Number> transformer = null;
			if (element.getValueFactor() != 1) {
				transformer = new ValueMultiplier<Number>(element.getValueFactor());
			} else if (element.getValueAddition() != 0) {
				// The addition is narrowed to int before the adder is built.
				transformer = new ValueAdder<Number>((int) element.getValueAddition());
			} else if (element.getValueSpecialTransformer() != null){
				transformer = element.getValueSpecialTransformer();
			}
			// add the transformer if configured
			if (transformer != null) {
				// Wraps the base listener, so values pass through the transformer before they
				// reach the factory's listener.
				listener = ListenerFactoriesRepo.NUMERIC_OP_ADAPTOR_FACTORY.createMetricListener(transformer, listener);
			}
		} else {
			LOGGER.logWarningMessage(new StringBuilder("Incorrect metric type configured for bean: ").append(element.getObjectName())
			.append(". It does not support value type:").append(attValueType.getValueTypeClass())
			.toString());	
			return null;//Unsupported type. Ignore this attribute
		}
		return listener;
	}
	
	/**
	 * Same priority as the numeric builder: a named transformer first, then the type check; no
	 * multiplier or adder applies to strings.
	 */
	private MetricValueListener<?> createStringMetricListener(ListenerFactoriesRepo.MetricValueListenerFactory<String> fac, String metricName, BeanConfigElement element, AttributeValueType attValueType) {
		if (element.getValueTransformer() != null) {
			MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
			if (transformer != null) {
				return new ListenerFactoriesRepo.AdaptorFactory<String, Object>().createMetricListener(transformer, fac.createMetricListener(metricName));
			}
		} 
		if (attValueType == null) {
			LOGGER.logWarningMessage(new StringBuilder("Noticed Unsupported value type for bean: ").append(element.getObjectName())
					.append(", attribute: ").append(element.getAttribute())
					.append(". Ignoring it for metric reporting.")
					.toString());
			return null;
		}
		MetricValueListener<String> listener = null;
		if (fac.isSupportedType(attValueType.getValueTypeClass())) {
			listener = fac.createMetricListener(metricName);
		} else {
			LOGGER.logWarningMessage(new StringBuilder("Incorrect metric type configured for bean: ").append(element.getObjectName())
					.append(". It does not support value type:").append(attValueType.getValueTypeClass())
					.toString());	
			return null;//Unsupported type. Ignore this attribute
		}
		return listener;
	}
	
	/**
	 * Boolean counterpart of the string builder; only operation subscribers call it.
	 */
	private MetricValueListener<?> createBooleanMetricListener(ListenerFactoriesRepo.MetricValueListenerFactory<Boolean> fac, String metricName, BeanConfigElement element, AttributeValueType attValueType) {
		if (element.getValueTransformer() != null) {
			MetricValueTransformer transformer = Utils.getTransformerInstance(element.getValueTransformer());
			if (transformer != null) {
				return new ListenerFactoriesRepo.AdaptorFactory<Boolean, Object>().createMetricListener(transformer, fac.createMetricListener(metricName));
			}
		} 
		if (attValueType == null) {
			LOGGER.logWarningMessage(new StringBuilder("Noticed Unsupported value type for bean: ").append(element.getObjectName())
					.append(", attribute: ").append(element.getAttribute())
					.append(". Ignoring it for metric reporting.")
					.toString());
			return null;
		}
		MetricValueListener<Boolean> listener = null;
		if (fac.isSupportedType(attValueType.getValueTypeClass())) {
			listener = fac.createMetricListener(metricName);
		} else {
			LOGGER.logWarningMessage(new StringBuilder("Incorrect metric type configured for bean: ").append(element.getObjectName())
					.append(". It does not support value type:").append(attValueType.getValueTypeClass())
					.toString());	
			return null;//Unsupported type. Ignore this attribute
		}
		return listener;
	}

	

	/**
	 * Cancels every scheduled task, interrupting it if it is running, and forgets it.
	 * submittedConfigTask stays true and the pollers are kept, so a later getPollersForServerNode
	 * call does not schedule anything again.
	 */
	void close() {
		for (ScheduledFuture<?> f : futures) {
			f.cancel(true);
		}
		futures.clear();
	}
	
	/**
	 * Package-private access to the provider chosen in the constructor.
	 */
	ConfigProvider getConfigProvider() {
		return configProvider;
	}
	
	/**
	 * Reads the remote JVM's system properties through a platform RuntimeMXBean proxy and copies
	 * the "jmxCorId" property to the node's vertex info when it is present. Any failure is logged
	 * at debug level and leaves the vertex info unchanged.
	 */
	public void addJmxCorIdToVertex() {
		try {
			RuntimeMXBean proxy = ManagementFactory.getPlatformMXBean(server, RuntimeMXBean.class);
			Map<String, String> sysprops = proxy.getSystemProperties();
			String jmxCorIdValue = sysprops.get("jmxCorId");
			if (jmxCorIdValue != null) {
				nodeInfo.getAtcVertexInfo().setJmxCorId(jmxCorIdValue);
			}
		} catch (Exception e) {
			LOGGER.logDebugMessage("Exception while connecting to MBeanServer ");
		}
	}

	/**
	 * Returns the live map, not a copy, so changes made by callers affect this instance.
	 */
	public Map<String, JmxCustomBeanConfig> getCustomBeanConfigLowercaseMap() {
		return customBeanConfigLowercaseMap;
	}
}

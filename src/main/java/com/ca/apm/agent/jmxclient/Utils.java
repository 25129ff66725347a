/*
 * Static helpers for a JMX client. They build daemon thread factories, format connection keys and
 * node names, and pull host and port out of RMI service URLs. They turn semicolon-separated
 * ObjectName patterns or bean configuration into JMX QueryExp filters or regex strings, and
 * compute set differences. They also resolve host names through the agent's DNS service, load JSON
 * text, create metric value transformers from a Java class or a nashorn script, and expand "|"
 * alternatives in object names into every combination. Every method is static; the only state kept
 * here is the two loggers and a counter that numbers default thread groups.
 */
package com.ca.apm.agent.jmxclient;

import com.ca.apm.agent.jmxclient.api.BeanConfigElement;
import com.ca.apm.agent.jmxclient.api.JmxNodeInfo;
import com.ca.apm.agent.jmxclient.metrics.MetricValueTransformer;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.trace.intelligent.Logger;
import com.wily.org.apache.commons.io.IOUtils;
import com.wily.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class Utils
{
    
    private static final Logger.ILoggingHandler LOGGER = Configuration.getLogger();
    /**
     * Used for DNS lookup failures, while LOGGER takes parse, load and transformer messages.
     */
    private static final ControlledErrorLogger ERROR_LOGGER = Configuration.createErrorLoggerInstance();
    /**
     * Numbers default thread group names from 1, so each factory made through the one-argument
     * overload gets its own group, such as apm-jmx-client-pool-1, then apm-jmx-client-pool-2.
     */
    private static final AtomicInteger clientId = new AtomicInteger(1);

    public static ThreadFactory createNewThreadFactoryInstance(final String threadGroupName, final String threadName)
    {
        return new DaemonThreadFactory(threadGroupName, threadName);
    }
    
    /**
     * Each call uses up one counter value, so two factories given the same threadName still get
     * different group names and thread name prefixes.
     */
    public static ThreadFactory createNewThreadFactoryInstance(final String threadName)
    {
        return createNewThreadFactoryInstance("apm-jmx-client-pool-" + clientId.getAndIncrement(), threadName);
    }
    
    /**
     * Every thread it makes belongs to one ThreadGroup, is a daemon with normal priority, and is
     * named prefix-N, with N counting from 1 per factory.
     */
    private static class DaemonThreadFactory implements ThreadFactory 
    {
        
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup threadGroup;
        private final String namePrefix;
        
        DaemonThreadFactory(final String threadGroupName, final String threadName)
        {
            threadGroup = new ThreadGroup(threadGroupName);
            // Example: group "apm-jmx-client-pool-3" and thread "poller" give prefix
            // "apm-jmx-client-pool-3:poller" and threads "...:poller-1", "...:poller-2"; an empty
            // group name leaves just the thread name.
            namePrefix = threadGroupName.isEmpty() ? threadName : String.format("%s:%s", threadGroupName, threadName);
        }
        
        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(threadGroup, r, namePrefix + "-" + threadNumber.getAndIncrement());
            // Daemon threads never hold the JVM open at shutdown.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    public static String genKey( final String host, final int port )
    {
        // Example: host "db1", port 9999 gives "db1:9999"; getRootMetricNode below uses an
        // underscore instead, giving "db1_9999".
        return host + ":" + port;
    }

    public static String getRootMetricNode( final String host, final int port )
    {
        return host + "_" + port;
    }

    public static String formatNodeName( final String unformatted, final String serverKey,
                                                final String serverName, final String host, final int port )
    {
        // Every occurrence of each placeholder is replaced, and \Q...\E makes the braces literal
        // rather than regex syntax. Example: "{name}@{host}:{port}" with name "tomcat", host "h1"
        // and port 8080 gives "tomcat@h1:8080".
        String toReturn = unformatted.replaceAll( "\\Q{key}\\E", serverKey );
        toReturn = toReturn.replaceAll( "\\Q{name}\\E", serverName );
        toReturn = toReturn.replaceAll( "\\Q{host}\\E", host );
        toReturn = toReturn.replaceAll( "\\Q{port}\\E", String.valueOf( port ) );
        return toReturn;
    }

    public static String formatNodeName( final String unformatted,
                                         final String serverName, final String host, final int port )
    {
        // Fills {key} with the literal text "serverkey".
        return formatNodeName( unformatted, "serverkey", serverName, host, port );
    }
    
    public static String formatServerProperty( final String unformatted, final String serverKey )
    {
        // The quoting is needed because "$" would otherwise be a regex end anchor.
        return unformatted.replaceAll( "\\Q$key\\E", serverKey );
    }

    public static String[] findHostPort( final String url )
    {
        final Pattern p = Pattern.compile( "service:jmx:rmi://(.*)/jndi/rmi://([^/]*)/(.*)",
                                           Pattern.CASE_INSENSITIVE );
        final Matcher m = p.matcher( url );
        if ( m.matches() )
        {
            final String hostPortTuple = m.group( 2 );
            String[] hostPort = hostPortTuple.split( ":" );
            if ( hostPort.length == 1 )
            {
                hostPort = new String[]{hostPort[0], String.valueOf( Registry.REGISTRY_PORT )};
            }
            return hostPort;
        }
        else
        {
            // A URL of any other form gives an empty array, so callers must check the length
            // before indexing.
            return new String[0];
        }
    }
    
    /**
     * Each ";"-separated token is parsed as an ObjectName, which may be a wildcard pattern.
     * Malformed tokens are logged and dropped, so the list keeps input order but can be shorter
     * than the token count, or empty.
     */
    private static List<ObjectName> tokenizeMbeanObjectNames(String patterns)
    {
        List<ObjectName> filterList = new ArrayList<ObjectName>();
        StringTokenizer itk = new StringTokenizer(patterns,";");
        String pattern = null;
        while (itk.hasMoreTokens())
        {
            pattern = itk.nextToken();
            if (pattern.length() > 0)
            {
                try
                {
                    filterList.add(new ObjectName(pattern));
                }
                catch(MalformedObjectNameException e)
                {
                    LOGGER.logError("Parse Exception, Invalid filter value: " + pattern);
                    LOGGER.logDebugMessage(e.getMessage(), e);
                }
            }
        } 
        return filterList;
    }
    
    /**
     * Does the same parsing on each config element's object name. The result is a HashSet, so
     * equal names collapse and order is lost.
     */
    private static Set<ObjectName> tokenizeMbeanObjectNames(Set<BeanConfigElement> config)
    {
        Set<ObjectName> filterList = new HashSet<ObjectName>();
        Iterator<BeanConfigElement> iter = config.iterator();
        String pattern = null;
        while (iter.hasNext())
        {
            pattern = iter.next().getObjectName();
            if (pattern.length() > 0)
            {
                try
                {
                    filterList.add(new ObjectName(pattern));
                }
                catch(MalformedObjectNameException e)
                {
                    LOGGER.logError("Parse Exception, Invalid filter value: " + pattern);
                    LOGGER.logDebugMessage(e.getMessage(), e);
                }
            }
        } 
        return filterList;
    }
    
    public static List<String> getObjectNameRegex(String whitelist)
    {
        List<ObjectName> whiteListFilter = tokenizeMbeanObjectNames(whitelist);
        List<String> result = new ArrayList<String>();
        
        for (ObjectName oname : whiteListFilter)
        {
            // Example: "org.apache.catalina:type=Cache,host=*" becomes
            // "org.apache.catalina:type=Cache,host=.*.*", and "java.lang:type=Memory" becomes
            // "java.lang:type=Memory.*".
            String patternString = oname.toString();
            //Replacing asterisk globbing with regex eg: org.apache.catalina:type=Cache,host=*,name=* will be converted to 
            // org.apache.catalina:type=Cache,host=.*,name=.*
            patternString = patternString.replaceAll("\\*", ".*");
            // unless the pattern ends with the literal "\.*", append .* so longer names match too
            if (!patternString.endsWith("\\.*")) {
                patternString = patternString+".*";
            }
            result.add(patternString);
        }
        return result;
        
    }

    /**
     * Returns CompositePatternExp if white list pattern is provided, else null. 
     * When white list pattern is provided,  the result semantic is (whiteList AND NOT blackListed)
     * @param whiteListPatterns
     * @param blackListPatterns
     * @param blackListedBeans
     * @return
     */
    public static QueryExp jmxQueryExp(String whiteListPatterns, String blackListPatterns, Set<ObjectName> blackListedBeans)
    {
        // An empty whitelist means no filter at all: null is returned even if blacklists are
        // given.
        if (whiteListPatterns.isEmpty())
        {
            return null;
        }
        
        // ObjectName implements QueryExp, so each parsed name acts as a pattern-matching query,
        // and the names are ORed left to right. If every whitelist token is malformed, exp1 stays
        // null.
        Iterator<ObjectName> wi = tokenizeMbeanObjectNames(whiteListPatterns).iterator();
        QueryExp exp1 = null;
        if (wi.hasNext())
        {
            exp1 = wi.next();
            while (wi.hasNext())
            {
                exp1 = Query.or(exp1, wi.next());
            }
        }

        QueryExp exp2 = null;
        // Blacklist patterns and explicitly blacklisted beans form two groups. Each non-empty
        // group becomes NOT(OR(members)), the two are ANDed, and an empty group adds nothing.
        Collection<Collection<ObjectName>> bc = new ArrayList<Collection<ObjectName>>();
        bc.add(tokenizeMbeanObjectNames(blackListPatterns));
        bc.add(blackListedBeans);
        for (Collection<ObjectName> c : bc) {
            Iterator<ObjectName> bi = c.iterator();
            if (bi.hasNext()) {
                QueryExp blocked = bi.next();
                while (bi.hasNext()) {
                    blocked = Query.or(blocked, bi.next());
                }
                exp2 = (exp2 == null) ? Query.not(blocked) : Query.and(exp2, Query.not(blocked));
            }
        }

        // Example: whitelist "a:*;b:*", blacklist "a:type=X" and no beans give and(or(a:*,b:*),
        // not(a:type=X)). If all whitelist tokens failed to parse, only the NOT part is returned;
        // if nothing parsed, the result is null.
        return (exp1 != null) ? ((exp2 == null) ? (exp1) : (Query.and(exp1, exp2))) : ((exp2 == null) ? (null) : (exp2));
    }
    
    /**
     * Returns the OR of all configured object names, or null if none could be parsed.
     * @param config
     * @return
     */
    public static QueryExp jmxQueryExp(Set<BeanConfigElement> config)
    {
        // Returns null when the config is empty or every object name is empty or malformed.
        Iterator<ObjectName> wi = tokenizeMbeanObjectNames(config).iterator();
        QueryExp exp = null;
        if (wi.hasNext())
        {
            exp = wi.next();
            while (wi.hasNext())
            {
                exp = Query.or(exp, wi.next());
            }
        }
        else
        {
            return null;
        }
        return exp;
    }

    public static boolean isNullOrEmpty(final String v) {
        if (v == null || v.isEmpty()) {
            return true;
        }
        return false;
    }

    public static boolean isNonEmpty(final String v) {
        return (!isNullOrEmpty(v));
    }

    /**
     * Requires all values to be non-null and non-empty; called with no arguments it returns true.
     */
    public static boolean isNonEmpty(final String ... vals) {
        for (String v : vals) {
            if (isNullOrEmpty(v)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns [only in nodes1, only in nodes2] and never modifies the inputs. Example: {a,b} and
     * {b,c} give [{a},{c}]. Equal inputs give immutable empty sets, so callers must not add to the
     * result.
     */
    public static<T> Set<T>[] getDifferenceAsPairOfSets(final Set<T> nodes1, final Set<T> nodes2) {
        if (nodes1.equals(nodes2)) {
            return new Set[] {Collections.<T>emptySet(), Collections.<T>emptySet()};
        }

        Set<T> n1 = new HashSet<T>(nodes1);
        Set<T> n2 = new HashSet<T>(nodes2);
        n1.removeAll(nodes2);
        n2.removeAll(nodes1);

        return new Set[] {n1, n2};
    }

    /**
     * Returns [common, removed (only in nodes1), added (only in nodes2)]. Example: {a,b} and {b,c}
     * give [{b},{a},{c}]. For equal inputs the common set is a mutable copy, but the other two are
     * immutable empties.
     */
    public static<T> Set<T>[] getDifferenceAsDisjointSets(final Set<T> nodes1, final Set<T> nodes2) {
        if (nodes1.equals(nodes2)) {
            return new Set[] {new HashSet<T>(nodes1), Collections.<T>emptySet(), Collections.<T>emptySet()};
        }

        Set<T> common = new HashSet<T>();
        Set<T> removed = new HashSet<T>();
        Set<T> added = new HashSet<T>(nodes2);

        Set<T> n1 = nodes1;
        Set<T> n2 = nodes2;
        // we will prioritize checking query on set with less members
        if (nodes2.size() < nodes1.size()) {
            n1 = nodes2;
            n2 = nodes1;
        }
        for (final T n : n1) {
            if (n2.contains(n)) {
                common.add(n);
            }
        }
        removed.addAll(nodes1);
        removed.removeAll(common);
        added.removeAll(common);

        return new Set[] {common, removed, added};
    }

    /**
     * Computes the ceiling of node count divided by the configured factor, treating a factor of
     * zero or less as 1. Example: 10 nodes with factor 4 gives quotient 2, remainder 2, result 3;
     * 0 nodes gives 0.
     */
    private static int getRequiredPoolSize(final Set<JmxNodeInfo> nodes) {
        int factor = Configuration.getThreadPoolSizeFactor();
        if (factor <= 0) {
            factor = 1;
        }

        int count = nodes.size();
        int quotient = count / factor;
        int remainder = count % factor;

        return (remainder == 0) ? quotient : quotient + 1;
    }
    
    /**
     * Returns whatever the agent's DNS service gives, or null if the lookup throws.
     */
    public static String reverseDnsLookup(String ipAddr)
    {
        String host = null;
        try
        {
            host = Configuration.getAgent().IAgent_getDnsService().getDnsHostNameByIPAddr(ipAddr);
        }
        catch (Exception e)
        {
            ERROR_LOGGER.logError("Exception in reverseDnsLookup", e);
        }
        return host;
    }
    
    public static String getIpAddr(final String host) {
        final InetAddress ipaddr = getInetAddress(host);
        // Returns an empty string rather than null when resolution fails.
        return (ipaddr != null) ? ipaddr.getHostAddress() : "";
    }
    
    private static InetAddress getInetAddress(String host)
    {
        try
        {
            // Any exception from the agent's DNS service is logged and becomes null, which callers
            // treat as "unresolvable".
            return getAgent().IAgent_getDnsService().getIPAddressByDnsHostName(host);
        } 
        catch (Exception e)
        {
            ERROR_LOGGER.logError("Exception while fetching ipaddress", e);
            return null;
        }
    }
    
    /**
     * An unresolvable host is returned unchanged. A loopback address is swapped for the local
     * machine. A host given as an IP text is reverse-resolved by Java and kept as the IP if no
     * name comes back. Names are then shortened or expanded by getFQHostNameIfConfigured.
     */
    public static String getValidHostName(String host)
    {
        InetAddress address = getInetAddress(host);
        if ( address == null)
        {
            return host;
        }
        
        String hostName = host, hostIP = address.getHostAddress();
        
        try
        {
            // This runs before the name-versus-IP comparison, so after the swap hostName is the
            // local machine's own name and usually takes the else branch.
            if(address.isLoopbackAddress())
            {
                address = InetAddress.getLocalHost();
                hostIP = address.getHostAddress();
                hostName = address.getHostName();
            }

            // Equal texts mean the caller passed an IP address rather than a name.
            if (hostName.equalsIgnoreCase(hostIP)) 
            {
                /* In this case, call java to resolve the host name. */
                hostName = address.getHostName();
                if (!hostName.equalsIgnoreCase(hostIP))
                {
                    hostName = getFQHostNameIfConfigured(hostName, address);
                }
            } 
            else
            {
                hostName = getFQHostNameIfConfigured(hostName, address);
            }
        } catch (UnknownHostException e)
        {
            LOGGER.logDebugMessage(e.getMessage(), e);
        }
       
        return hostName;
    }
    
    private static String getFQHostNameIfConfigured(String hostName, InetAddress address)
    {
        // The property defaults to false, so short names are the default.
        boolean allowFQName = getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.remotejmx.hostName.as.fqdn", false);
        // Example: with the property off, "node7.dc.local" becomes "node7"; with it on, the
        // resolver's canonical name for the address is used instead of the given text.
        return allowFQName ? address.getCanonicalHostName() : getSimpleName(hostName);
    }
    
    private static String getSimpleName(String hostName)
    {
        int i = hostName.indexOf(".");
        if (i != -1)
        {
            return hostName.substring(0,i);
        }
        return hostName;
    }
    
    public static String loadJsonAsString(String fileName)
    {
        // The name is resolved relative to this class's package unless it starts with "/". A
        // missing resource gives null.
        InputStream stream = Utils.class.getResourceAsStream(fileName);
        try
        {
            return stream != null ? IOUtils.toString(stream) : null;
        }
        catch (IOException e)
        {
            LOGGER.logDebugMessage(e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Reads the file line by line, drops lines whose trimmed text starts with "#", and joins the
     * rest with no line separators. Any IOException, including a missing file, gives null.
     */
    public static String loadJsonAsString(File file)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = in.readLine()) != null)
            {
                if (!line.trim().startsWith("#"))
                {
                    sb.append(line);
                }
            }
            in.close();
            return sb.toString();
        }
        catch (IOException e)
        {
            LOGGER.logDebugMessage(e.getMessage(), e);
        }
        return null;
    }
    
    public static String escapeSpecialChars(String metricName)
    {
        // Uses literal replace rather than regex. Example: "a|b:c" becomes "a\|b\:c".
        return metricName.replace("|", "\\|").replace(":", "\\:");
    }
    
    public static IAgent getAgent()
    {
        return Configuration.getAgent();
    }

    /**
     * Empty entries are skipped and kept entries trimmed, so the result is never null; it is empty
     * when the parser returns null.
     */
    public static List<String> convert(String s)
    {
        List<String> convertedValue = new ArrayList<String>();
        // parse and trim the list
        String[] rawValues = StringUtils.parseAndTrimList(s, ",");
        if (rawValues != null)
        {
            for (int i = 0; i < rawValues.length; i++)
            {
                String rv = rawValues[i];
                if (!StringUtils.isEmpty(rv))
                {
                    convertedValue.add(rv.trim());
                }
            }
            return convertedValue;
        }
        else
        {
            return convertedValue;
        }
    }
    
    public static MetricValueTransformer<?,?> getTransformerInstance(String path)
    {
        // A path ending in ".js" is loaded as a script file; anything else is treated as a fully
        // qualified class name.
        return path.endsWith(".js") ? getTransformerInstanceJS(path) : getTransformerInstanceJava(path);
    }

    /**
     * The class needs an accessible no-argument constructor. A wrong type or any of the three
     * caught failures is logged and gives null; other throwables reach the caller.
     */
    private static MetricValueTransformer<?,?> getTransformerInstanceJava(final String fqClassName)
    {
        MetricValueTransformer<?,?> tf = null;
        try
        {
            LOGGER.logDebugMessage("Creating transformer instance for class:" + fqClassName);
            final Class<?> klass = Class.forName(fqClassName);
            final Object o = klass.newInstance();
            if (MetricValueTransformer.class.isInstance(o))
            {
                tf =  (MetricValueTransformer<?,?>)o;
            }
            else
            {
                LOGGER.logError("Invalid transformer class: " + klass.getName());
            }
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
        {
            LOGGER.logException("Error while creating transformer instance for class:" + fqClassName, e);
        } 
        return tf;
    }
    
    private static MetricValueTransformer<?,?> getTransformerInstanceJS(final String path)
    {
        MetricValueTransformer<?, ?> tf = null;
        // A new engine per call gives each script its own global scope.
        ScriptEngineManager mgr = new ScriptEngineManager();
        ScriptEngine engine = mgr.getEngineByName("nashorn");
        if (engine == null)
        {
            LOGGER.logError("No nashorn script engine to create transformer instance from file:" + path);
            return null;
        }
        try (FileReader reader = new FileReader(path))
        {
            engine.eval(reader);
            final Invocable inv = (Invocable) engine;
            // Invocable.getInterface maps the script's top-level functions to the interface
            // methods and returns null if any method is not defined.
            tf = inv.getInterface(MetricValueTransformer.class);
        }
        catch (ScriptException | IOException e)
        {
            LOGGER.logException("Error while creating transformer instance from file:" + path, e);
        }
        return tf;
    }
    
    /**
     * This method keeps only those ObjectNames of the given domain whose key property
     * attributeName matches attributeValue; all others are removed from beans.
     * 
     * @param attributeName
     *          name of the key property to check
     * @param attributeValue
     *          regex for the key property value; a single '*' matches any value
     * @param beans
     * @param domainName
     * 
     */
    public static void filterBeans(String attributeName, String attributeValue, Set<ObjectName> beans, String domainName)
    {
        /**
         * If the value of a key used to filter the MBeans of an MBean server contains any asterisk characters, 
         * it is treated as a glob pattern rather than a literal value.
         * This makes filtering of mBeans simple and wild-cards are replaced to regex
         */
        if (attributeValue.equals("*"))
        {
            // Values other than a lone "*" are compiled as regex as written and matched with
            // find(), so a partial match counts. Example: "Cache" matches the value "LRUCache".
            attributeValue = ".*";
        }
        Pattern attributePattern = Pattern.compile(attributeValue);
        // Beans are removed in place through the iterator, so the caller's set must support
        // removal.
        Iterator<ObjectName> it = beans.iterator();
        while (it.hasNext())
        {
            ObjectName bean = it.next();
            //extract domain name from mbean
            String beanDomainName = getDomainName(bean.toString());
            //if extracted domain name and configured domain names are same go for key properties check
            if (!(domainName.equals(beanDomainName)))
            {
                // A bean from another domain is removed whatever its key properties are.
                it.remove();
            }
            else
            {
                Map<String, String> beanSplit = getAttributeMap(bean.toString());
                String propertyValue = beanSplit.get(attributeName);
                // A bean lacking the key property is removed as well.
                if(propertyValue == null || !(attributePattern.matcher(propertyValue).find()))
                {
                    //if matching key property is not found remove mbean from set
                    it.remove();
                }
            }
        }
    }

    /**
     * Reads only the text between the first and second colon, splits it on commas, and stores each
     * "k=v" pair in insertion order; pieces without "=" are skipped. Example:
     * "d:type=Cache,host=a|b" gives {type=Cache, host=a|b}; no colon gives an empty map.
     */
    public static Map<String, String> getAttributeMap(String queryString)
    {
        Map<String, String> attributesMap = new LinkedHashMap<String, String>();
        if (queryString.contains(":"))
        {
            List<String> colonSeparated = Arrays.asList(queryString.split(":"));
            for(String attribute: colonSeparated.get(1).split(","))
            {

                if (attribute.contains("="))
                {
                    String[] attrSplit =  attribute.split("=");
                    attributesMap.put(attrSplit[0], attrSplit[1]);
                }
            }
        }
        return attributesMap;
    }

    public static boolean matchPattern(Pattern pattern, String query)
    {
        // Uses find(), so the pattern may match any substring of the query.
        return pattern.matcher(query).find();
    }

    /**
     * Returns the text before the first colon, e.g. "java.lang" from "java.lang:type=Memory".
     * Without a colon it logs an error and returns "".
     */
    public static String getDomainName(String queryStr)
    {
        if (queryStr.contains(":"))
        {
            List<String> colonSeparated = Arrays.asList(queryStr.split(":"));
            return colonSeparated.get(0);
        }
        else
        {
            LOGGER.logError("Query: " + queryStr + " doesn't seem to follow proper format. : is expected");
        }
        return "";
    }
    
    
    /**
     * Each element whose object name contains "|" is cloned once per expanded name; other elements
     * are kept as they are. The result is a HashSet, so duplicates collapse by BeanConfigElement
     * equality.
     */
    public static Set<BeanConfigElement> handleRegexInYML(Set<BeanConfigElement> beanConfigElements)
    {
        Set<BeanConfigElement> uniqueConfigElements = new HashSet<>(); 
        for (BeanConfigElement element : beanConfigElements)
        {
            String objName = element.getObjectName();
            if (objName.contains("|"))
            {
                try
                {
                    Set<String> objNames = getUniqueObjNames(objName);
                    for (String name : objNames)
                    {
                        BeanConfigElement newElement = (BeanConfigElement) element.clone();
                        newElement.setObjectName(name);
                        uniqueConfigElements.add(newElement);
                    }
                }
                catch (Exception e)
                {
                    // If expansion or cloning throws, that element is logged and left out of the
                    // result entirely.
                    LOGGER.logError(e.getMessage());
                }
            }
            else
            {
                uniqueConfigElements.add(element);
            }
        }
        return uniqueConfigElements;
    }
    
    /**
     * The name is rebuilt from its domain and key properties only, so key pieces without "=" and
     * text after a second colon are not carried over.
     */
    private static Set<String> getUniqueObjNames(String queryStr)
    {
        int totalPermutations = 1;
        
        Set<String> objNames = new HashSet<>();
        
        Map<String, String> attributeMap = getAttributeMap(queryStr); 
        
        Map<String, List<String>> attributeValues = new HashMap<String, List<String>>();
        for (Map.Entry<String, String> entry : attributeMap.entrySet()){
            List<String> individualValues = Arrays.asList(entry.getValue().split("\\|"));
            // The total is the product of the alternative counts. Example: "d:type=A|B,host=x|y|z"
            // gives 2*3 = 6 names.
            totalPermutations = totalPermutations * individualValues.size();
            attributeValues.put(entry.getKey(), individualValues);
        }
        
        for (int i=0;i< totalPermutations; i++){
            StringBuilder modifiedQueryStr = new StringBuilder();
            modifiedQueryStr.append(getDomainName(queryStr)).append(":");
            // mixed-radix index so every combination of values is produced
            int divisor = 1;
            for (Map.Entry<String, String> entry : attributeMap.entrySet()){
                modifiedQueryStr.append(entry.getKey()).append("=");
                List<String> possibleAttributeValues = attributeValues.get(entry.getKey());
                // Trace for i=4 in that example: type uses divisor 1, index 4%2=0, giving A; host
                // uses divisor 2, index (4/2)%3=2, giving z. The result is "d:type=A,host=z".
                modifiedQueryStr.append(possibleAttributeValues.get((i/divisor)%possibleAttributeValues.size()));
                divisor = divisor * possibleAttributeValues.size();
                modifiedQueryStr.append(",");
            }
            if(modifiedQueryStr.length()>0 && modifiedQueryStr.charAt(modifiedQueryStr.length()-1)==',')
            {
                // Removes the comma after the last key=value pair.
                modifiedQueryStr.deleteCharAt(modifiedQueryStr.length()-1);
            }
            objNames.add(modifiedQueryStr.toString());
        }
        return objNames;
    }
}

package com.ca.apm.agent.jmxclient;

import com.wily.introscope.agent.trace.intelligent.Logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs an error at error level the first time it is seen, and at debug level after,
 * so that a failure that repeats every interval does not flood the log.
 */
public class ControlledErrorLogger
{
    private final Logger.ILoggingHandler logger;
    private final Set<String> logged = ConcurrentHashMap.newKeySet();

    ControlledErrorLogger(Logger.ILoggingHandler logger)
    {
        this.logger = logger;
    }

    public void logError(String message, Throwable t)
    {
        if (logged.add(message))
        {
            logger.logError(message + ": " + t);
        }
        logger.logDebugMessage(message, t);
    }
}

package com.raldefen.jira.plugins.admanager.log;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.spi.ExtendedLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

/**
 * Log4j logger of the plug-in. Besides the standard methods it offers connection-aware
 * {@code debug}/{@code trace}: when the connection has the debug mode switched on, such messages
 * are logged at INFO level, so they show up without changing the logger's level.
 */
public class AdLogger extends ExtendedLoggerWrapper {

    private static final String FQCN = AdLogger.class.getName();

    private AdLogger(ExtendedLogger logger) {
        super(logger, logger.getName(), logger.getMessageFactory());
    }

    public static AdLogger getLogger(ExtendedLogger logger) {
        return new AdLogger(logger);
    }

    /**
     * Logs at DEBUG level, or at INFO level when the connection is in debug mode.
     * A {@link Throwable} as the last parameter is logged as the exception.
     */
    public void debug(Configuration configuration, String message, Object... params) {
        logIfEnabled(FQCN, levelFor(configuration, Level.DEBUG), null, message, params);
    }

    /**
     * Logs at TRACE level, or at INFO level when the connection is in debug mode.
     * A {@link Throwable} as the last parameter is logged as the exception.
     */
    public void trace(Configuration configuration, String message, Object... params) {
        logIfEnabled(FQCN, levelFor(configuration, Level.TRACE), null, message, params);
    }

    private static Level levelFor(Configuration configuration, Level level) {
        return configuration != null && configuration.isDebugMode() ? Level.INFO : level;
    }
}

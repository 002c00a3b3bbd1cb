/*
 * Wraps Log4j loggers named after a class in AdLogger. It is used only statically, since its
 * constructor is private.
 */
package com.raldefen.jira.plugins.admanager.log;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.val;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.spi.ExtendedLogger;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AdLoggerFactory {

    public static AdLogger getLogger(Class<?> clazz) {
        var log4jLogger = AdLoggerFactory.getLog4jLogger(clazz);
        return AdLogger.getLogger(log4jLogger);
    }

    private static ExtendedLogger getLog4jLogger(Class<?> clazz) {
        // false asks Log4j for the context suited to the calling class's class loader instead of a
        // single shared context.
        val context = LoggerContext.getContext(false);
        return context.getLogger(clazz);
    }

}

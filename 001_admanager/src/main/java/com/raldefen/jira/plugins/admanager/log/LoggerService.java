/*
 * Reads and changes Log4j logger levels at runtime. getLoggers lists one entry for each distinct
 * logger configuration in the context, leaving out root. setLoggerLevel resolves the level name
 * and then either updates the configuration owned by that exact logger name or adds a new
 * non-additive one. That new configuration inherits its ancestors' appenders. Finally the live
 * loggers are refreshed so the change takes effect.
 */
package com.raldefen.jira.plugins.admanager.log;

import com.raldefen.jira.plugins.admanager.log.dto.LoggerDto;

import java.util.List;
import java.util.stream.Collectors;

import lombok.val;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.springframework.stereotype.Component;

@Component
public class LoggerService {

    private static final AdLogger log = AdLoggerFactory.getLogger(LoggerService.class);

    /**
     * Logger::get gives the configuration governing each logger, and many loggers share one.
     * distinct collapses those duplicates, and root's empty name is dropped.
     */
    public List<LoggerDto> getLoggers() {
        return LoggerContext.getContext(false).getLoggers().stream()
                .map(Logger::get)
                .distinct()
                .filter(logger -> !logger.getName().isEmpty())
                .map(LoggerService::toDto)
                .collect(Collectors.toList());
    }

    /**
     * The level name isn't checked here, so callers must pass a known one.
     */
    public void setLoggerLevel(String logger, String level) {
        this.setLogLevel(logger, Level.getLevel(level));
    }

    private static LoggerDto toDto(LoggerConfig logger) {

        return LoggerDto.builder()
                .name(logger.getName())
                .level(logger.getLevel().name())
                .build();
    }

    private void setLogLevel(String loggerName, Level newLevel) {
        val logContext = (LoggerContext)LogManager.getContext(false);
        val configuration = logContext.getConfiguration();
        // Returns the nearest configuration. For a.b.c with only a configured, it returns a's
        // configuration, and root's if nothing matches.
        val loggerConfig = configuration.getLoggerConfig(loggerName);
        // Only an exact match is changed in place, because changing an ancestor would alter every
        // logger beneath it.
        if (isConfigDirectlyForLogger(loggerName, loggerConfig)) {
            loggerConfig.setLevel(newLevel);
        } else {
            createNewConfigForLogger(loggerName, newLevel, configuration);
        }
        // Without this, existing Logger instances keep their old level.
        logContext.updateLoggers();
    }

    private static boolean isConfigDirectlyForLogger(String loggerName, LoggerConfig loggerConfig) {
        return loggerConfig.getName().equalsIgnoreCase(loggerName);
    }

    private static void createNewConfigForLogger(String loggerName, Level newLevel, Configuration configuration) {
        // Being non-additive, events no longer travel to the parents' appenders, so the copy below
        // keeps the output going to the same places.
        val loggerConfig = new LoggerConfig(loggerName, newLevel, false);
        configuration.addLogger(loggerName, loggerConfig);
        LoggerConfig parentConfig = loggerConfig.getParent();
        // non-additive config: copy appenders from the parents up to the first non-additive one
        boolean additive;
        // Example: with a additive and holding appender F, and root holding C, a new a.b.c gets F,
        // then C. The loop stops at root, whose parent is null.
        do {
            parentConfig.getAppenders().forEach((key, value) -> loggerConfig.addAppender(value, null, null));
            additive = parentConfig.isAdditive();
            parentConfig = parentConfig.getParent();
        } while (null != parentConfig && additive);
        // Creates the logger in the context so that getLoggers, which reads existing loggers,
        // lists it.
        LogManager.getContext(false).getLogger(loggerName);
    }
}

/*
 * Log4j properties configuration factory whose constructor stores the Jira local home path in the
 * system property ad.jira.home before this factory parses any configuration.
 */
package com.raldefen.jira.plugins.admanager.log;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;

import org.apache.logging.log4j.core.config.properties.PropertiesConfigurationFactory;

public class AdLoggerConfigurationFactory extends PropertiesConfigurationFactory {

    public AdLoggerConfigurationFactory() {
        System.setProperty("ad.jira.home", getHomePath());
    }

    private static String getHomePath() {
        return ComponentAccessor.getComponent(JiraHome.class).getLocalHomePath();
    }
}

// Stand-in for Jira's API type com.atlassian.jira.util.VelocityParamFactory: only the members the plug-in calls.
package com.atlassian.jira.util;

import java.util.Map;

public interface VelocityParamFactory {

    /** @return a new, modifiable map of Jira's default Velocity parameters (e.g. {@code baseurl}, {@code i18n}) */
    Map<String, Object> getDefaultVelocityParams();
}

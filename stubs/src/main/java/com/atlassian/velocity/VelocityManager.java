// Stand-in for Atlassian Velocity's API type com.atlassian.velocity.VelocityManager: only the members the plug-in calls.
package com.atlassian.velocity;

import java.util.Map;

public interface VelocityManager {

    /**
     * Renders the template {@code templateDirectory + template} (from the class path) with the context parameters
     * and {@code baseurl}, in the given encoding.
     */
    String getEncodedBody(String templateDirectory, String template, String baseurl, String encoding,
            Map<String, ?> contextParameters);
}

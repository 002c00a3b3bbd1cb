// Stand-in for Jira's API type com.atlassian.jira.template.VelocityTemplatingEngine: only the members the plug-in calls.
package com.atlassian.jira.template;

import java.util.Map;

/** Renders Velocity templates: {@code render(file(path)).applying(context).asHtml()}. */
public interface VelocityTemplatingEngine {

    RenderRequest render(TemplateSource source);

    interface RenderRequest {

        /** @return a request that renders with these context parameters (added to Jira's default parameters) */
        RenderRequest applying(Map<String, Object> parameters);

        /** @return the rendered template, with HTML escaping of references as Jira does for HTML */
        String asHtml();
    }
}

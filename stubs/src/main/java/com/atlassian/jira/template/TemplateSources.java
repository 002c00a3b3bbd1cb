// Stand-in for Jira's API type com.atlassian.jira.template.TemplateSources: only the members the plug-in calls.
package com.atlassian.jira.template;

public final class TemplateSources {

    private TemplateSources() {
    }

    /** @return the template file at this class path resource path */
    public static TemplateSource file(String path) {
        return new TemplateSource(path);
    }
}

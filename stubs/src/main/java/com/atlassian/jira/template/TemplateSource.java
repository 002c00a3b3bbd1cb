// Stand-in for Jira's API type com.atlassian.jira.template.TemplateSource: only the members the plug-in calls.
package com.atlassian.jira.template;

import java.util.Objects;

/** A Velocity template file on the class path. */
public final class TemplateSource {

    private final String path;

    TemplateSource(String path) {
        this.path = Objects.requireNonNull(path, "path");
    }

    /** @return the template's class path resource path */
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof TemplateSource && path.equals(((TemplateSource) o).path));
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return "TemplateSource[" + path + "]";
    }
}

// Stand-in for Jira's API type com.atlassian.jira.icon.IconType: only the members the plug-in calls.
package com.atlassian.jira.icon;

import java.util.Objects;

/** The kind of object an icon (avatar) belongs to. */
public final class IconType {

    public static final IconType USER_ICON_TYPE = new IconType("user");

    private final String key;

    private IconType(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof IconType && key.equals(((IconType) o).key));
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}

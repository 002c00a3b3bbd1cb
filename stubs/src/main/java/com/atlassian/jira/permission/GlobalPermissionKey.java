// Stand-in for Jira's API type com.atlassian.jira.permission.GlobalPermissionKey: only the members the plug-in calls.
package com.atlassian.jira.permission;

import java.util.Objects;

/** Key of a global permission. */
public final class GlobalPermissionKey {

    /** Jira administrators. */
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");

    private final String key;

    private GlobalPermissionKey(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof GlobalPermissionKey && key.equals(((GlobalPermissionKey) o).key));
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

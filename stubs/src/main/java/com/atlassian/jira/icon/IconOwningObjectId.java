// Stand-in for Jira's API type com.atlassian.jira.icon.IconOwningObjectId: only the members the plug-in calls.
package com.atlassian.jira.icon;

import java.util.Objects;

/** Id of the object that owns an icon (avatar), e.g. a user key. */
public final class IconOwningObjectId {

    private final String id;

    public IconOwningObjectId(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof IconOwningObjectId && id.equals(((IconOwningObjectId) o).id));
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}

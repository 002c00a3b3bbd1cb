// Stand-in for Atlassian Audit's API type com.atlassian.audit.api.util.pagination.Page: only the members the plug-in calls.
package com.atlassian.audit.api.util.pagination;

import java.util.Collections;
import java.util.List;

/** One page of a result. */
public final class Page<T, C> {

    private final List<T> values;

    public Page(List<T> values) {
        this.values = List.copyOf(values);
    }

    public List<T> getValues() {
        return Collections.unmodifiableList(values);
    }

    @Override
    public String toString() {
        return "Page" + values;
    }
}

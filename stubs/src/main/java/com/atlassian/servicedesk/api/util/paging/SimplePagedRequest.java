// Stand-in for Atlassian's com.atlassian.servicedesk.api.util.paging.SimplePagedRequest: a page by start index and size.
package com.atlassian.servicedesk.api.util.paging;

public final class SimplePagedRequest {

    private final int start;
    private final int limit;

    private SimplePagedRequest(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    public static SimplePagedRequest paged(int start, int limit) {
        return new SimplePagedRequest(start, limit);
    }

    public int getStart() {
        return start;
    }

    public int getLimit() {
        return limit;
    }
}

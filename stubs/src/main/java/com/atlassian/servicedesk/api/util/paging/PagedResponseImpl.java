// Stand-in for Atlassian's com.atlassian.servicedesk.api.util.paging.PagedResponseImpl: the plain PagedResponse value.
package com.atlassian.servicedesk.api.util.paging;

import java.util.List;

public final class PagedResponseImpl<T> implements PagedResponse<T> {

    private final List<T> results;
    private final boolean hasNextPage;

    public PagedResponseImpl(List<T> results, boolean hasNextPage) {
        this.results = List.copyOf(results);
        this.hasNextPage = hasNextPage;
    }

    @Override
    public List<T> getResults() {
        return results;
    }

    @Override
    public boolean hasNextPage() {
        return hasNextPage;
    }
}

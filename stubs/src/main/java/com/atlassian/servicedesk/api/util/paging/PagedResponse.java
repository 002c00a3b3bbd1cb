// Stand-in for Atlassian's com.atlassian.servicedesk.api.util.paging.PagedResponse: one page of results.
package com.atlassian.servicedesk.api.util.paging;

import java.util.List;

public interface PagedResponse<T> {

    List<T> getResults();

    boolean hasNextPage();
}

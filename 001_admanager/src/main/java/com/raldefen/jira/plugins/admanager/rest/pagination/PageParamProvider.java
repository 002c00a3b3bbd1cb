/*
 * Reads the page and size query parameters of a request into a Page and falls back to defaults for
 * any parameter that is absent. Clients send one-based page numbers, which are stored zero-based
 * so that Page can compute offsets directly.
 */
package com.raldefen.jira.plugins.admanager.rest.pagination;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriInfo;

public class PageParamProvider {

    public static final String PAGE_PARAM = "page";
    public static final String SIZE_PARAM = "size";

    private static final int DEFAULT_PAGE_NUMBER = 0; //zeroIndexed
    private static final int DEFAULT_PAGE_SIZE = 25;

    public Page buildPage(UriInfo uriInfo) {
        return buildPage(uriInfo, DEFAULT_PAGE_NUMBER, DEFAULT_PAGE_SIZE);
    }

    public Page buildPage(UriInfo uriInfo, int defaultPageNumber, int defaultPageSize) {
        Page page = new Page();
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();

        // Each parameter falls back on its own, so a request that sends only size keeps the
        // default page number.
        page.setPageNumber(queryParameters.containsKey(PAGE_PARAM) ? getPageNumber(queryParameters) : defaultPageNumber);
        page.setPageSize(queryParameters.containsKey(SIZE_PARAM) ? getPageSize(queryParameters) : defaultPageSize);
        return page;
    }

    private int getPageSize(MultivaluedMap<String, String> queryParameters) {
        // Only the first value of a repeated parameter is used. A non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(queryParameters.getFirst(SIZE_PARAM));
    }

    private int getPageNumber(MultivaluedMap<String, String> queryParameters) {
        return toZeroBasedPageNumber(Integer.parseInt(queryParameters.getFirst(PAGE_PARAM)));
    }

    private int toZeroBasedPageNumber(int oneBasedPageNumber) {
        // A client sending page=3 gets page number 2, which with size 25 gives offset 50.
        return oneBasedPageNumber - 1;
    }
}

/*
 * Builds the paging metadata for a response from a Page and the total number of matches, and
 * reports the page number in one-based form.
 */
package com.raldefen.jira.plugins.admanager.rest.pagination;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
@JsonAutoDetect
public class PageInfo {
    int current;
    int pageSize;
    int totalPages;
    int totalElements;

    public static PageInfo from(Page page, int allOptionsFound) {
        return PageInfo.builder()
            .current(page.getOneBasedPageNumber())
            .pageSize(page.getPageSize())
            .totalPages(getTotalPages(page, allOptionsFound))
            .totalElements(allOptionsFound)
            .build();
    }

    private static int getTotalPages(Page page, int allOptionsFound) {
        // Rounds up so that a partial last page still counts: 51 elements at size 25 give
        // ceil(2.04), which is 3 pages.
        return (int) Math.ceil((double) allOptionsFound / page.getPageSize());
    }
}

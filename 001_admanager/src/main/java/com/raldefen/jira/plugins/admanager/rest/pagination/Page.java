/*
 * Zero-based page position plus page size, from which the row offset and end index are derived.
 */
package com.raldefen.jira.plugins.admanager.rest.pagination;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Page {

    protected int pageNumber;

    protected int pageSize;

    public int getOffset() {
        return pageNumber * pageSize;
    }

    public int getMaxPageSize() {
        // This is the exclusive end index: page 2 with size 25 gives offset 50 and end 75.
        return getOffset() + pageSize;
    }

    public int getOneBasedPageNumber() {
        return pageNumber + 1;
    }
}

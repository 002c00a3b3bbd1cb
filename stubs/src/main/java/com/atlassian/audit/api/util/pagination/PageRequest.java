// Stand-in for Atlassian Audit's API type com.atlassian.audit.api.util.pagination.PageRequest: only the members the plug-in calls.
package com.atlassian.audit.api.util.pagination;

/** Which page of a result to return: at most {@code limit} items. */
public final class PageRequest<C> {

    private final int limit;

    private PageRequest(int limit) {
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public String toString() {
        return "PageRequest[limit=" + limit + "]";
    }

    public static final class Builder<C> {

        private int limit = 200;

        public Builder<C> limit(int limit) {
            if (limit < 0) {
                throw new IllegalArgumentException("limit must not be negative: " + limit);
            }
            this.limit = limit;
            return this;
        }

        public PageRequest<C> build() {
            return new PageRequest<>(limit);
        }
    }
}

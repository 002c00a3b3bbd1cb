// Stand-in for Jira's API type com.atlassian.jira.web.bean.PagerFilter: which page of results a search returns.
package com.atlassian.jira.web.bean;

public class PagerFilter<T> {

    private final int start;
    private final int max;

    /** The first max results. */
    public PagerFilter(int max) {
        this(0, max);
    }

    public PagerFilter(int start, int max) {
        this.start = start;
        this.max = max;
    }

    /** All results. */
    public static <T> PagerFilter<T> getUnlimitedFilter() {
        return new PagerFilter<>(Integer.MAX_VALUE);
    }

    /** The index of the first result. */
    public int getStart() {
        return start;
    }

    /** The largest number of results. */
    public int getMax() {
        return max;
    }
}

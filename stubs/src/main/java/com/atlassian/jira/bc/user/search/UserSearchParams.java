// Stand-in for Jira's API type com.atlassian.jira.bc.user.search.UserSearchParams: only the members the plug-in calls.
package com.atlassian.jira.bc.user.search;

/** Options of a user search. */
public final class UserSearchParams {

    private final boolean includeActive;
    private final boolean includeInactive;
    private final Integer maxResults;

    private UserSearchParams(boolean includeActive, boolean includeInactive, Integer maxResults) {
        this.includeActive = includeActive;
        this.includeInactive = includeInactive;
        this.maxResults = maxResults;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean includeActive() {
        return includeActive;
    }

    public boolean includeInactive() {
        return includeInactive;
    }

    /** @return the maximum number of users to return, or {@code null} for no limit */
    public Integer getMaxResults() {
        return maxResults;
    }

    @Override
    public String toString() {
        return "UserSearchParams[includeActive=" + includeActive + ", includeInactive=" + includeInactive
                + ", maxResults=" + maxResults + "]";
    }

    public static final class Builder {

        private boolean includeActive = true;
        private boolean includeInactive;
        private Integer maxResults;

        public Builder includeActive(boolean includeActive) {
            this.includeActive = includeActive;
            return this;
        }

        public Builder includeInactive(boolean includeInactive) {
            this.includeInactive = includeInactive;
            return this;
        }

        public Builder maxResults(Integer maxResults) {
            this.maxResults = maxResults;
            return this;
        }

        public UserSearchParams build() {
            return new UserSearchParams(includeActive, includeInactive, maxResults);
        }
    }
}

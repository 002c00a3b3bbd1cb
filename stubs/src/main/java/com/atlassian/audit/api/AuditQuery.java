// Stand-in for Atlassian Audit's API type com.atlassian.audit.api.AuditQuery: only the members the plug-in calls.
package com.atlassian.audit.api;

import java.time.Instant;
import java.util.Objects;

/** Filter of audit records: free text and an upper bound of the record time; {@code null} means "any". */
public final class AuditQuery {

    private final String searchText;
    private final Instant to;

    private AuditQuery(String searchText, Instant to) {
        this.searchText = searchText;
        this.to = to;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** @return text that a matching record contains (in its action, summary, resources or changed values), or {@code null} */
    public String getSearchText() {
        return searchText;
    }

    /** @return the latest time (inclusive) of a matching record, or {@code null} */
    public Instant getTo() {
        return to;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuditQuery)) {
            return false;
        }
        AuditQuery that = (AuditQuery) o;
        return Objects.equals(searchText, that.searchText) && Objects.equals(to, that.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(searchText, to);
    }

    @Override
    public String toString() {
        return "AuditQuery[searchText=" + searchText + ", to=" + to + "]";
    }

    public static final class Builder {

        private String searchText;
        private Instant to;

        public Builder searchText(String searchText) {
            this.searchText = searchText;
            return this;
        }

        public Builder to(Instant to) {
            this.to = to;
            return this;
        }

        public AuditQuery build() {
            return new AuditQuery(searchText, to);
        }
    }
}

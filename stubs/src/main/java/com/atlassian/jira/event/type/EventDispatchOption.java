// Stand-in for Jira's API type com.atlassian.jira.event.type.EventDispatchOption: whether an issue update fires an event.
package com.atlassian.jira.event.type;

/**
 * An enum only in this stub; Jira declares EventDispatchOption as an interface with constants, so
 * switching over it fails there.
 */
public enum EventDispatchOption {
    /** Fire an "issue updated" event (IssueChangedEvent). */
    ISSUE_UPDATED(true),
    /** Fire no event. */
    DO_NOT_DISPATCH(false);

    private final boolean eventBeingSent;

    EventDispatchOption(boolean eventBeingSent) {
        this.eventBeingSent = eventBeingSent;
    }

    public boolean isEventBeingSent() {
        return eventBeingSent;
    }
}

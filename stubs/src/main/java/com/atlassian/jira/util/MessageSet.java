// Stand-in for Jira's API type com.atlassian.jira.util.MessageSet: only the members the plug-in calls.
package com.atlassian.jira.util;

import java.util.Set;

/** Error messages of a validation, e.g. of a JQL function call. */
public interface MessageSet {

    void addErrorMessage(String errorMessage);

    /** Adds all messages of the other set. */
    void addMessageSet(MessageSet messageSet);

    /** @return the error messages in the order added, without duplicates */
    Set<String> getErrorMessages();

    boolean hasAnyErrors();
}

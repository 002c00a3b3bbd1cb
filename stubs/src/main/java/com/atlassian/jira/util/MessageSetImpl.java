// Stand-in for Jira's API type com.atlassian.jira.util.MessageSetImpl: only the members the plug-in calls.
package com.atlassian.jira.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {

    private final Set<String> errorMessages = new LinkedHashSet<>();

    @Override
    public void addErrorMessage(String errorMessage) {
        errorMessages.add(errorMessage);
    }

    @Override
    public void addMessageSet(MessageSet messageSet) {
        if (messageSet != null) {
            errorMessages.addAll(messageSet.getErrorMessages());
        }
    }

    @Override
    public Set<String> getErrorMessages() {
        return Collections.unmodifiableSet(errorMessages);
    }

    @Override
    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }

    @Override
    public String toString() {
        return "MessageSetImpl[errors=" + errorMessages + "]";
    }
}

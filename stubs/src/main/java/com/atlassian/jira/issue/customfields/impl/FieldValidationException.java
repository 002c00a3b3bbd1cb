// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.impl.FieldValidationException: an invalid field value.
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends RuntimeException {

    public FieldValidationException(String message) {
        super(message);
    }
}

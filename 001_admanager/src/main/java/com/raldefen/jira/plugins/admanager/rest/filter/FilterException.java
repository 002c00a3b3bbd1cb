/*
 * Unchecked exception for filter-parameter failures, built from a message or wrapping a caught
 * exception.
 */
package com.raldefen.jira.plugins.admanager.rest.filter;

public class FilterException extends RuntimeException {

    public FilterException(String msg) {
        super(msg);
    }

    public FilterException(Exception e) {
        super(e);
    }
}

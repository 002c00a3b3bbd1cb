/*
 * A checked exception built either from a message or from a wrapped cause.
 */
package com.raldefen.jira.suitest;

public class InvalidConfiguration extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfiguration(final String message) {
        super(message);
    }

    public InvalidConfiguration(final Throwable cause) {
        super(cause);
    }

}

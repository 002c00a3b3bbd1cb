package com.raldefen.jira.plugins.admanager.ldap.api.exception;

import com.unboundid.ldap.sdk.SearchRequest;

/**
 * Thrown when a search expected to return an entry did not find any.
 */
public class NotInDirectoryException extends LdapException {

    public NotInDirectoryException(SearchRequest searchRequest) {
        super(String.format("No entry found in the directory for base DN \"%s\" and filter \"%s\".",
                searchRequest.getBaseDN(), searchRequest.getFilter()));
    }
}

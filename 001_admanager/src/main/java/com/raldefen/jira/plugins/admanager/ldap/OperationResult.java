/*
 * Pairs a success flag with a message, created only through the three static factories since the
 * constructor is private; from copies an LDAP result's success and result string, success carries
 * no message, and failure carries the given reason.
 */
package com.raldefen.jira.plugins.admanager.ldap;

import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapResult;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Outcome of an operation in Active Directory, with the reason when it failed.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OperationResult {
    boolean success;
    String message;

    public static OperationResult from(LdapResult ldapResult) {
        return new OperationResult(ldapResult.isSuccess(), ldapResult.getResultString());
    }

    public static OperationResult success() {
        return new OperationResult(true, null);
    }

    public static OperationResult failure(String message) {
        return new OperationResult(false, message);
    }
}

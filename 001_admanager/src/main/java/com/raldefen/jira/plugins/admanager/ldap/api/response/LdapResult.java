/*
 * Wraps an UnboundID LDAPResult and exposes only whether it succeeded and its result string.
 */
package com.raldefen.jira.plugins.admanager.ldap.api.response;

import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.ResultCode;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class LdapResult {

    private final LDAPResult result;

    public static LdapResult from(LDAPResult ldapResult) {
        return new LdapResult(ldapResult);
    }

    public boolean isSuccess() {
        // Any result code other than SUCCESS counts as failure, and a null wrapped result throws
        // here.
        return ResultCode.SUCCESS.equals(result.getResultCode());
    }

    public String getResultString() {
        return result.getResultString();
    }
}

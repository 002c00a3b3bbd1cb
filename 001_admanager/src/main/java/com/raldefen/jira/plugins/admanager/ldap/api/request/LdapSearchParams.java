package com.raldefen.jira.plugins.admanager.ldap.api.request;

import com.unboundid.ldap.sdk.Filter;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Params of a paged search: subtree of {@code baseDn} searched with {@code filter},
 * returning {@code attributes} (all user attributes when empty).
 */
@Getter
@Builder
@ToString
public class LdapSearchParams {
    private final String baseDn;
    private final Filter filter;
    private final List<String> attributes;
    @Setter
    private int pageSize;
}

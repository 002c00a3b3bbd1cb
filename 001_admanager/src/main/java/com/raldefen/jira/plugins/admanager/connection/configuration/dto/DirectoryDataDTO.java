package com.raldefen.jira.plugins.admanager.connection.configuration.dto;

import lombok.Builder;
import lombok.Getter;

/**
 * Connection settings read from a Crowd LDAP user directory, used to prefill a new connection.
 */
@Getter
@Builder
public class DirectoryDataDTO {
    private final String name;
    private final String url;
    private final String userDn;
    private final String password;
    private final String baseDn;
    private final String userSynchLogin;
    private final String userFilter;
    /** "on" when the directory follows referrals, null otherwise (a checkbox value). */
    private final String followReferrals;
    private final String groupAttributeName;
    private final String groupFilter;
    private final String memberAttributeName;
}

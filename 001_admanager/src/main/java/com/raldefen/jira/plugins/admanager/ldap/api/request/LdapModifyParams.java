package com.raldefen.jira.plugins.admanager.ldap.api.request;

import com.unboundid.ldap.sdk.Modification;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Params of a modification of the entry {@code modifyDn}.
 */
@Value
@Builder
public class LdapModifyParams {
    String modifyDn;
    List<Modification> modifications;
}

package com.raldefen.jira.plugins.admanager.ldap.api.request;

import com.unboundid.ldap.sdk.Attribute;

import java.util.Collection;

import lombok.Builder;
import lombok.Value;

/**
 * Params of a creation of the entry {@code newDn} with {@code attributes}.
 */
@Value
@Builder
public class LdapCreateParams {
    String newDn;
    Collection<Attribute> attributes;
}

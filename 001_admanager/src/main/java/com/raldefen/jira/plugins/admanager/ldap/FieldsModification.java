package com.raldefen.jira.plugins.admanager.ldap;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * Attributes of a directory entry to be created.
 */
@Value
@Builder
public class FieldsModification {
    @Singular
    List<AttributeModification> fields;
}

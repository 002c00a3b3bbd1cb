/*
 * Converts one attribute's values into UnboundID Modification or Attribute objects for modify and
 * create requests; hasValues and both conversions look only at the non-null strings, and the
 * modification type matters only for toModification.
 */
package com.raldefen.jira.plugins.admanager.ldap;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.Singular;
import lombok.ToString;
import lombok.Value;

/**
 * Values of one attribute to be set on a directory entry.
 * Binary value {@code valueBytes}, when set, takes precedence over the string values.
 */
@Value
@Builder
public class AttributeModification {
    String field;
    @Singular(ignoreNullCollections = true)
    List<String> values;
    @ToString.Exclude
    byte[] valueBytes;
    /**
     * REPLACE unless the builder sets another type; toAttribute ignores it.
     */
    @Builder.Default
    ModificationType modificationType = ModificationType.REPLACE;

    public boolean hasValues() {
        // A list holding only nulls counts as empty, e.g. values [null, null] without bytes gives
        // false.
        return valueBytes != null || !getNonNullValues().isEmpty();
    }

    public Modification toModification() {
        return valueBytes != null
                ? new Modification(modificationType, field, valueBytes)
                : new Modification(modificationType, field, getNonNullValues().toArray(new String[0]));
    }

    public Attribute toAttribute() {
        return valueBytes != null
                ? new Attribute(field, valueBytes)
                : new Attribute(field, getNonNullValues());
    }

    private List<String> getNonNullValues() {
        return values.stream()
                .filter(Objects::nonNull)
                .toList();
    }
}

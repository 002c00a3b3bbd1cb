/*
 * Wraps one UnboundID Attribute together with a FieldType that defaults to TEXT, and reads its
 * name and values straight from the wrapped attribute. Instances come from the static factories,
 * which go through the private builder, or from the public all-arguments constructor.
 */
package com.raldefen.jira.plugins.admanager.ldap.api.response;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.util.NotNull;

import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@Builder(access = AccessLevel.PRIVATE)
public class LdapAttribute {
    @Getter(AccessLevel.NONE)
    private static final AdLogger log = AdLoggerFactory.getLogger(LdapAttribute.class);

    @NotNull
    private final Attribute attribute;
    /**
     * The builder falls back to TEXT only when type is never set, so passing null to the
     * two-argument fromAttribute stores null rather than TEXT.
     */
    @Builder.Default
    private final FieldType type = FieldType.TEXT;

    public static LdapAttribute of(String name, List<String> values, FieldType type) {
        // The list is copied into an array for the Attribute constructor, so a null list throws
        // here.
        return fromAttribute(new Attribute(name, values.toArray(new String[0])), type);
    }

    public static LdapAttribute fromAttribute(Attribute attribute) {
        return builder()
                .attribute(attribute)
                .build();
    }

    public static LdapAttribute fromAttribute(Attribute attribute, FieldType fieldType) {
        return builder()
                .attribute(attribute)
                .type(fieldType)
                .build();
    }

    public String getName() {
        return attribute.getName();
    }

    public String getValue() {
        return attribute.getValue();
    }

    public List<String> getValues() {
        // Arrays.asList gives a fixed-size list backed by the array, so add or remove on the
        // result throws UnsupportedOperationException.
        return Arrays.asList(attribute.getValues());
    }

    public byte[] getValueBytes() {
        return attribute.getValueByteArray();
    }
}

/*
 * Holds one LDAP user entry as a value: its DN, its login and the attributes kept for it, built
 * through the Lombok builder. Attribute lookups are passed on to the wrapped LdapAttributes, and
 * the disabled state is read from the userAccountControl attribute.
 */
package com.raldefen.jira.plugins.admanager.synchronization.user;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttribute;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttributes;
import com.raldefen.jira.plugins.admanager.ldap.user.LdapUserUtils;

import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@EqualsAndHashCode
@ToString
public class SynchronizedUser {
    private final String dn;
    private final String userLogin;
    private final LdapAttributes attributes;

    public Optional<LdapAttribute> findAttribute(String attrName) {
        return attributes.findAttribute(attrName);
    }

    public LdapAttribute getAttributeWithType(String attrName, FieldType fieldType) {
        return attributes.getAttributeWithType(attrName, fieldType);
    }

    public boolean hasAttributeWithType(String name, FieldType type) {
        return attributes.hasAttributeWithType(name, type);
    }

    /**
     * Gives false when the entry carries no userAccountControl attribute. Otherwise the
     * attribute's value is passed to LdapUserUtils.isUserDisabled.
     */
    public boolean isUserDisabled() {
        return findAttribute("userAccountControl")
                .map(LdapAttribute::getValue)
                .map(LdapUserUtils::isUserDisabled)
                .orElse(false);
    }
}

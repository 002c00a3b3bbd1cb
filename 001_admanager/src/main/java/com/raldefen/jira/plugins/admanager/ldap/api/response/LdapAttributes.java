/*
 * Holds the attributes of one entry as a list and looks them up by name, ignoring case, with some
 * lookups also requiring an exact FieldType match. The find methods return an Optional, the get
 * methods turn a miss into null, and the has methods only report presence. When names repeat, the
 * first attribute in list order wins.
 */
package com.raldefen.jira.plugins.admanager.ldap.api.response;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.unboundid.ldap.sdk.Attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor
public class LdapAttributes extends ArrayList<LdapAttribute> {
    private static final AdLogger log = AdLoggerFactory.getLogger(LdapAttributes.class);

    static LdapAttributes toLdapAttributes(Collection<Attribute> attributes) {
        // Each attribute goes through the one-argument fromAttribute, so every element built here
        // has type TEXT, and findAttributeWithType for any other type returns empty on such a
        // list.
        return attributes.stream()
                .map(LdapAttribute::fromAttribute)
                .collect(Collectors.toCollection(LdapAttributes::new));
    }

    public Optional<LdapAttribute> findAttribute(String attrName) {
        return this.stream()
                .filter(attribute -> StringUtils.equalsIgnoreCase(attribute.getName(), attrName))
                .findFirst();
    }

    public Optional<LdapAttribute> findAttributeWithType(String attrName, FieldType fieldType) {
        return this.stream()
                .filter(attribute -> StringUtils.equalsIgnoreCase(attribute.getName(), attrName))
                .filter(attribute -> attribute.getType() == fieldType)
                .findFirst();
    }

    public LdapAttribute getAttribute(String attrName) {
        return findAttribute(attrName)
                .orElse(null);
    }

    public LdapAttribute getAttributeWithType(String attrName, FieldType fieldType) {
        return findAttributeWithType(attrName, fieldType)
                .orElse(null);
    }

    public boolean hasAttribute(String attrName) {
        return this.stream()
                .anyMatch(attribute -> StringUtils.equalsIgnoreCase(attribute.getName(), attrName));
    }

    public boolean hasAttributeWithType(String attrName, FieldType fieldType) {
        return this.stream()
                .anyMatch(attribute -> StringUtils.equalsIgnoreCase(attribute.getName(), attrName) &&
                        attribute.getType() == fieldType);
    }
}

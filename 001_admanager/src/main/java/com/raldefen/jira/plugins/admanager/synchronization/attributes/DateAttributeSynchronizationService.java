/*
 * Converts an LDAP attribute's values into date-time strings and tags the result as DATE_TIME.
 * Values equal to "0" and values that LdapDateTime does not recognise are dropped, so the result
 * may hold fewer values than the input, or none.
 */
package com.raldefen.jira.plugins.admanager.synchronization.attributes;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttribute;
import com.raldefen.jira.plugins.admanager.ldap.format.LdapDateTime;

import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

@UtilityClass
public class DateAttributeSynchronizationService {

    public static LdapAttribute getDateTime(LdapAttribute attribute) {
        List<String> values = attribute.getValues().stream()
                .filter(value -> !"0".equals(value))
                .map(DateAttributeSynchronizationService::getDateTime)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        return LdapAttribute.of(attribute.getName(), values, FieldType.DATE_TIME);
    }

    /**
     * An unrecognised value maps to "", which the isNotEmpty filter in the caller then removes. An
     * empty conversion result is removed the same way.
     */
    private static String getDateTime(String value) {
        return LdapDateTime.isDateTime(value) ?
                LdapDateTime.convertLdapDateTime(value) : "";
    }
}

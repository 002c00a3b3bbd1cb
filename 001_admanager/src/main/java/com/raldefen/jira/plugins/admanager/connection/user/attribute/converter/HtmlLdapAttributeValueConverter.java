/*
 * Renders LDAP attribute values for HTML display by reusing StringLdapAttributeValueConverter with
 * its own conversion sets: user keys become profile links or display names, dates use the
 * logged-in user's format, and other field types pass through unchanged.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.converter;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.StringLdapAttributeValueConverter.Converters;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import jakarta.inject.Inject;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class HtmlLdapAttributeValueConverter {
    /**
     * Unbound method references; StringLdapAttributeValueConverter supplies the UserConverter or
     * DateConverter instance when it applies them.
     */
    private final static Converters DEFAULT_CONVERTERS = Converters.builder()
            .user(UserConverter::convertToLink)
            .date(DateConverter::convertToLocalUserDate)
            .build();

    /**
     * Built from DEFAULT_CONVERTERS via toBuilder, so only the user strategy changes and dates
     * stay in the logged-in user's format.
     */
    private final static Converters WITH_DISPLAY_NAME_CONVERTERS = DEFAULT_CONVERTERS.toBuilder()
            .user(UserConverter::convertToDisplayName)
            .build();

    private final StringLdapAttributeValueConverter stringLdapAttributeValueConverter;

    public String convert(UserField field, String value) {
        return stringLdapAttributeValueConverter.convert(field, value, DEFAULT_CONVERTERS);
    }

    public String convertWithDisplayName(UserField field, String value) {
        return stringLdapAttributeValueConverter.convert(field, value, WITH_DISPLAY_NAME_CONVERTERS);
    }
}

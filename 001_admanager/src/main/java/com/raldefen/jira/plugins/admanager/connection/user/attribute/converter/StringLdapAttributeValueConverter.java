/*
 * Converts a raw LDAP attribute string according to its field's type, applying one of the preset
 * strategy sets held in Converters. User and date-time values go to the injected UserConverter or
 * DateConverter; every other type is returned unchanged. The public entry points differ only in
 * which preset they pass, and callers may also pass their own set.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.converter;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import jakarta.inject.Inject;

import java.util.function.BiFunction;

import lombok.Builder;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class StringLdapAttributeValueConverter {
    private final static Converters DEFAULT_CONVERTERS = Converters.builder().build();
    /**
     * toBuilder copies the defaults, so each preset overrides one strategy: the local-date set
     * still resolves usernames, and the user-key set still uses default-zone dates.
     */
    private final static Converters WITH_LOCAL_DATE_CONVERTERS = DEFAULT_CONVERTERS.toBuilder()
            .date(DateConverter::convertToLocalUserDate)
            .build();
    private final static Converters WITH_USER_KEY_CONVERTERS = DEFAULT_CONVERTERS.toBuilder()
            .user(UserConverter::convertToUserKey)
            .build();

    private final UserConverter userConverter;
    private final DateConverter dateConverter;

    public String convert(UserField field, String value) {
        return convert(field, value, DEFAULT_CONVERTERS);
    }

    public String convertToLocal(UserField field, String value) {
        return convert(field, value, WITH_LOCAL_DATE_CONVERTERS);
    }

    public String convertToStringWithKey(UserField field, String value) {
        return convert(field, value, WITH_USER_KEY_CONVERTERS);
    }

    /**
     * A null field type makes the enum switch throw NullPointerException; with the presets here, a
     * USER value that matches no user comes back unchanged.
     */
    public String convert(UserField field, String value, StringLdapAttributeValueConverter.Converters converters) {
        switch (field.getFieldType()) {
            case USER:
                return converters.user.apply(userConverter, value);
            case DATE_TIME:
                return converters.date.apply(dateConverter, value);
            default:
                return value;
        }
    }

    // Conversion strategies per field type; defaults give the username and the default-zone date
    @Builder(toBuilder = true)
    public static class Converters {
        @Builder.Default
        private BiFunction<UserConverter, String, String> user = UserConverter::convertToUsername;
        @Builder.Default
        private BiFunction<DateConverter, String, String> date = DateConverter::convertToDefaultDate;
    }
}

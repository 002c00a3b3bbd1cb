/*
 * Non-instantiable helper that converts stored UserField entities into Field values.
 */
package com.raldefen.jira.plugins.admanager.customfield.api;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Mappers {
    /**
     * Copies the id and both names one to one; it is package-private, so only this package calls
     * it.
     */
    static Field toField(UserField from) {
        return Field.builder()
                .id(from.getId())
                .nameInJira(from.getNameInJira())
                .nameInAd(from.getNameInAd())
                .build();
    }
}

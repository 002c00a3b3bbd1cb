/*
 * Lists the ways a user source can be chosen, each bound to the integer id stored with a custom
 * field's settings.
 */
package com.raldefen.jira.plugins.admanager.customfield.api;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;

public enum SourceType {
    REPORTER(0),
    ASSIGNEE(1),
    CURRENT_USER(2),
    USER_PICKER(3),
    FIELD_FOR_REPORTER(4),
    FIELD_FOR_ASSIGNEE(5),
    FIELD_FOR_CURRENT_USER(6);

    @Getter
    private final int id;

    SourceType(int id) {
        this.id = id;
    }

    /**
     * Searches the constants linearly by id; an unknown id gives an empty Optional.
     */
    public static Optional<SourceType> findById(Integer id) {
        return Arrays.stream(SourceType.values())
                .filter(type -> id.equals(type.getId()))
                .findFirst();
    }
}

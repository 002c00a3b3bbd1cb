/*
 * Field types, each carrying its stored integer id.
 */
package com.raldefen.jira.plugins.admanager.customfield.persistence.entity;

import java.util.Arrays;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum FieldType {
    FIXED_USER(-1),
    REPORTER(0),
    ASSIGNEE(1),
    CURRENT_USER(2),
    USER_PICKER(3),
    FIELD_FOR_REPORTER(4),
    FIELD_FOR_ASSIGNEE(5),
    FIELD_FOR_CURRENT_USER(6);

    private final int id;

    /**
     * Turns a null or unmatched id into REPORTER. For example, getById(7) gives REPORTER and
     * getById(-1) gives FIXED_USER.
     */
    public static FieldType getById(Integer id){
        return Optional.ofNullable(id).flatMap(FieldType::findById).orElse(REPORTER);
    }

    /**
     * Linear scan over values() that takes the first constant whose id matches.
     */
    private static Optional<FieldType> findById(int id){
        return Arrays.stream(FieldType.values())
                .filter(fieldType -> id == fieldType.getId())
                .findFirst();
    }
}

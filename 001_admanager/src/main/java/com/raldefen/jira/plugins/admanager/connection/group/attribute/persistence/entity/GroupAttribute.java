/*
 * Holds one stored value of a group field for a group, keyed by the two ids, and turns those ids
 * into the related objects on demand.
 */
package com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.entity;

import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.entity.Group;
import com.raldefen.jira.plugins.admanager.utils.ApplicationContextUtils;

import java.util.Optional;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GroupAttribute {

    private int id;
    private int groupId;
    private int fieldId;
    private String value;

    /**
     * Fetches the repository from the application context and queries it on every call, with no
     * caching; the result is empty when no group has this id.
     */
    public Optional<Group> getGroup() {
        final var repository = ApplicationContextUtils.getGroupRepository();
        return repository.getGroup(groupId);
    }

    public Optional<GroupField> getField() {
        final var repository = ApplicationContextUtils.getGroupFieldRepository();
        return repository.getField(fieldId);
    }
}

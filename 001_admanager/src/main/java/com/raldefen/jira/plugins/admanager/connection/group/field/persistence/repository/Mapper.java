/*
 * Static conversion between the Active Objects group field row and the plain entity. Reading
 * copies the id, the configuration's id, both names and the flag. Writing copies only the names
 * and the flag, so the id and configuration link stay under the repository's control.
 */
package com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Mapper {

    /**
     * Dereferences getConfiguration(), so the row must have a configuration set.
     */
    public static GroupField mapToEntity(com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField ao) {
        return GroupField.builder()
                .id(ao.getID())
                .configurationId(ao.getConfiguration().getID())
                .nameInAd(ao.getNameInAd())
                .nameInJira(ao.getNameInJira())
                .containsUser(ao.isUserReference())
                .build();
    }

    public static com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField mapToAO(GroupField entity,
                                                                                                              com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField ao) {
        // The entity's id and configurationId are ignored. The caller sets the configuration on
        // the row.
        ao.setNameInAd(entity.getNameInAd());
        ao.setNameInJira(entity.getNameInJira());
        ao.setUserReference(entity.containsUser());

        // Returns the same row it was given, after mutating it in place.
        return ao;
    }
}

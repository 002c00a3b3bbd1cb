/*
 * Turns stored visibility-group entities into a plain set of their group names, so callers can
 * compare and return names without working with the entities.
 */
package com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.ao.VisibilityGroup;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Mapper {



    /**
     * Duplicate names collapse into one entry, an empty list gives an empty set, and list order is
     * not kept.
     */
    public static Set<String> toStringSet(List<VisibilityGroup> visibilityGroups) {
        return visibilityGroups.stream()
                .map(VisibilityGroup::getGroupName)
                .collect(Collectors.toSet());
    }

}

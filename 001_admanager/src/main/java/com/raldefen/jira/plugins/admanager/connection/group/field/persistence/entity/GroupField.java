/*
 * Plain value object for a group field. The repository passes it around instead of the Active
 * Objects entity.
 */
package com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GroupField {
    private int id;
    private int configurationId;
    private String nameInAd;
    private String nameInJira;
    private boolean containsUser;

    /**
     * An explicit accessor is needed here because Lombok would name the boolean getter
     * isContainsUser.
     */
    public boolean containsUser() {
        return containsUser;
    }
}

/*
 * Active Objects entity linking one group name to one FieldAd. Queries match its rows on the
 * FIELD_ID and GROUP_NAME columns.
 */
package com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.ao;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;

import net.java.ao.Entity;

public interface VisibilityGroup extends Entity {
    String getGroupName();
    void setGroupName(final String groupName);
    FieldAd getField();
    void setField(FieldAd field);
}

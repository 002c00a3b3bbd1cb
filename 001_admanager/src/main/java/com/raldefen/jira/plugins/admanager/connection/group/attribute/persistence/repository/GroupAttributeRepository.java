/*
 * Declares the storage operations for group attribute values. It creates a single value and brings
 * a group's values for one field into line with a given list. It also lists values by the group's
 * AD name, paired with a connection, with a field id, or with a connection and the field's Jira
 * name.
 */
package com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.repository;

import com.raldefen.jira.plugins.admanager.ao.transaction.Transactional;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.entity.GroupAttribute;

import java.util.List;

public interface GroupAttributeRepository {

    @Transactional
    GroupAttribute createAttribute(GroupAttribute attribute);

    /**
     * Replaces the stored values rather than adding to them: the stored set for this group and
     * field ends up matching the given list.
     */
    @Transactional
    void updateAttributes(int groupId,
                          int fieldId,
                          List<String> values);

    List<GroupAttribute> getByGroupAndConnection(String groupNameInAd,
                                                 int connectionId);

    List<GroupAttribute> getByGroupAndField(String groupNameInAd,
                                            int fieldId);

    List<GroupAttribute> getByGroupAndField(String groupNameInAd,
                                            int connectionId,
                                            String fieldNameInJira);
}

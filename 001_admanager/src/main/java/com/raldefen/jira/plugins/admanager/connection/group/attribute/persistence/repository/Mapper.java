package com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.ao.GroupAttributeAO;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.entity.GroupAttribute;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Mapper {

    /**
     * The AO must have both its group and its field set. getID is called on each, so either one
     * missing throws.
     */
    public static GroupAttribute mapToEntity(final GroupAttributeAO ao) {
        return GroupAttribute.builder()
                .id(ao.getID())
                .groupId(ao.getGroupAd().getID())
                .fieldId(ao.getField().getID())
                .value(ao.getValue())
                .build();
    }
}

/*
 * Converts stored UserAttr records into UserAttribute entities by copying the record id, the ids
 * of its linked user and field, and its value. The list form converts each record and keeps only
 * the non-null results.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Mapper {
    public static List<UserAttribute> mapToEntities(List<UserAttr> aos) {
        return aos.stream().map(Mapper::mapToEntity).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public static UserAttribute mapToEntity(UserAttr ao) {
        // A record with no linked user or no linked field yields null. The list form drops these,
        // so its result can be shorter than its input.
        if(ao.getUserAd() == null || ao.getField() == null) return null;

        return UserAttribute.builder().id(ao.getID())
            .userId(ao.getUserAd().getID())
            .fieldId(ao.getField().getID())
            .attrValue(ao.getAttrValue())
            .build();

    }
}

/*
 * Converts between the stored FieldAd record and the UserField entity in both directions. Reading
 * builds a new entity, turning null flags into false and a missing field type into TEXT. Writing
 * copies entity values onto a record the caller passes in and leaves that record's ID and
 * configuration link untouched. Selected context IDs are stored as one comma-separated string, so
 * the two private helpers split and join that form.
 */
package com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Mapper {
    public static UserField mapToEntity(FieldAd ao) {
        return UserField.builder()
                .id(ao.getID())
                .configurationId(ao.getConfiguration().getID())
                .nameInAd(ao.getNameInAd())
                .nameInJira(ao.getNameInJira())
                .description(ao.getDescription())
                .selectCfId(ao.getSelectCfId())
                .selectedCfContextIds(toLongList(ao.getSelectedCfContextIds()))
                .sortCF(BooleanUtils.isTrue(ao.getSortCF()))
                .showOnPanel(BooleanUtils.isTrue(ao.getShowOnPanel()))
                .showOnHover(BooleanUtils.isTrue(ao.getShowInHover()))
                .fieldType(ao.getFieldType() != null ? ao.getFieldType() : FieldType.TEXT)
                .build();
    }

    public static FieldAd mapToAO(UserField entity, FieldAd ao) {
        ao.setNameInAd(entity.getNameInAd());
        ao.setNameInJira(entity.getNameInJira());
        ao.setDescription(entity.getDescription());
        ao.setSelectCfId(entity.getSelectCfId());
        ao.setSortCF(entity.isSortCF());
        ao.setShowOnPanel(entity.isShowOnPanel());
        ao.setShowInHover(entity.isShowOnHover());
        ao.setSelectedCfContextIds(toListString(entity.getSelectedCfContextIds()));
        ao.setFieldType(entity.getFieldType());
        return ao;
    }

    /**
     * Keeps only all-digit pieces, so "12,,x,34" yields [12, 34], and a null or blank string
     * yields an empty list. A space around a comma makes a piece non-numeric, so that piece is
     * dropped.
     */
    private static List<Long> toLongList(String listString) {
        return StringUtils.isNotBlank(listString) ? Arrays.stream(listString.split(","))
                .filter(StringUtils::isNumeric)
                .map(Long::parseLong)
                .collect(Collectors.toList()) : Collections.emptyList();
    }

    /**
     * Expects a non-null list; null elements are skipped, and an empty list gives an empty string.
     */
    private static String toListString(List<Long> list) {
        return list.stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.joining(","));
    }
}

/*
 * Converts configurations between the CustomFieldConfiguration entity and the AdCfConf record.
 * Selected field ids are stored as one comma-joined string, and null boolean flags are tolerated.
 */
package com.raldefen.jira.plugins.admanager.customfield.persistence.repository;

import com.raldefen.jira.plugins.admanager.customfield.persistence.ao.AdCfConf;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.FieldType;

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

	/**
	 * Null flags in the record become false through BooleanUtils.isTrue, and the stored field type
	 * id is turned back into a FieldType.
	 */
	public static CustomFieldConfiguration mapToEntity(AdCfConf ao) {
		return CustomFieldConfiguration.builder()
				.id(ao.getID())
				.cfId(ao.getCfId())
				.fieldConfigId(ao.getFieldConfigId())
				.fieldType(FieldType.getById(ao.getFieldType()))
				.userCfId(ao.getUserCfId())
				.userFieldId(ao.getUserFieldId())
				.userKey(ao.getUserKey())
				.selectedFields(toIntList(ao.getSelectedFields()))
				.hideLabels(BooleanUtils.isTrue(ao.getHideLabels()))
				.showInSd(BooleanUtils.isTrue(ao.getShowInSd()))
				.prettyPrint(BooleanUtils.isTrue(ao.getPrettyPrint()))
				.build();
	}

	/**
	 * Copies every mapped property except the id onto the given record and returns that same
	 * record, so the record keeps its own id. The entity's field type and selected-field list must
	 * be non-null, since both are dereferenced.
	 */
	public static AdCfConf mapToAO(CustomFieldConfiguration entity, AdCfConf ao) {
		ao.setFieldType(entity.getFieldType().getId());
		ao.setUserCfId(entity.getUserCfId());
		ao.setUserFieldId(entity.getUserFieldId());
		ao.setUserKey(entity.getUserKey());
		ao.setSelectedFields(toListString(entity.getSelectedFields()));
		ao.setHideLabels(entity.isHideLabels());
		ao.setShowInSd(entity.isShowInSd());
		ao.setPrettyPrint(entity.isPrettyPrint());
		ao.setCfId(entity.getCfId());
		ao.setFieldConfigId(entity.getFieldConfigId());
		return ao;
	}

	/**
	 * Blank input gives an empty list, and parts that are not all digits are dropped. For example,
	 * "3, 5,x,7" gives [3, 7], because " 5" contains a space. A digit run too large for an int
	 * makes parseInt throw.
	 */
	private static List<Integer> toIntList(String listString) {
		return StringUtils.isNotBlank(listString) ?
				Arrays.stream(listString.split(","))
						.filter(StringUtils::isNumeric)
						.map(Integer::parseInt)
						.collect(Collectors.toList())
				: Collections.emptyList();
	}

	/**
	 * Null elements are skipped, so [3, null, 7] is stored as "3,7". An empty list gives an empty
	 * string, which toIntList reads back as an empty list.
	 */
	private static String toListString(List<Integer> list) {
		return list.stream().filter(Objects::nonNull).map(Object::toString).collect(Collectors.joining(","));
	}

}

/*
 * Adds group-creation settings to the shared membership settings by parsing the same function
 * arguments again through ChangeGroupEntity. The create-group entity's raw strings become a list
 * of object classes, an ordered map of additional attributes and a base DN, which the constructor
 * stores in a CreateGroupParams. Without an entity, the params hold an empty list, an empty map
 * and a null base DN.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.config;

import com.atlassian.jira.issue.Issue;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.entity.ChangeGroupEntity;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.entity.CreateGroupEntity;
import com.raldefen.jira.plugins.admanager.ldap.group.CreateGroupParams;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings of the add user to AD group action; groups missing in AD can be created first.
 * Object classes are separated by commas; additional attributes are {@code name=value} pairs
 * separated by semicolons or line breaks.
 */
@Getter
public class AddUserMembershipFunctionConfig extends UserMembershipFunctionConfig {

    /**
     * "top, group,," splits into "top", "group" and empty parts; the empties are dropped after
     * trimming.
     */
    private static final String OBJ_CLASSES_SEPARATOR = ",";
    /**
     * Any run of semicolons, CR or LF separates pairs, so "a=1;\r\nb=2" gives two pairs and no
     * empty one between them.
     */
    private static final String ATTRS_SEPARATOR = "[;\\r\\n]+";
    private static final String ATTR_NAME_VALUE_SEPARATOR = "=";

    private final boolean createGroupEnabled;
    private final CreateGroupParams createGroupParams;

    public AddUserMembershipFunctionConfig(Issue issue, Map<String, String> args) {
        super(issue, args);
        ChangeGroupEntity data = ChangeGroupEntity.fromArgs(args);
        this.createGroupEnabled = data.isCreateGroup();
        this.createGroupParams = toCreateGroupParams(data.getCreateGroupEntity());
    }

    /**
     * A missing entity still yields non-null collections, so callers can iterate without null
     * checks.
     */
    private static CreateGroupParams toCreateGroupParams(CreateGroupEntity entity) {
        if (entity == null) {
            return CreateGroupParams.builder()
                    .groupObjClasses(Collections.emptyList())
                    .groupAdditionalAttrs(Collections.emptyMap())
                    .build();
        }
        // trimToNull turns a blank base DN into null, the same value as when no entity exists.
        return CreateGroupParams.builder()
                .groupObjClasses(toObjClasses(entity.getGroupObjClasses()))
                .groupAdditionalAttrs(toAttributes(entity.getGroupAdditionalAttrs()))
                .groupBaseDn(StringUtils.trimToNull(entity.getGroupBaseDn()))
                .build();
    }

    private static List<String> toObjClasses(String objClasses) {
        if (StringUtils.isBlank(objClasses)) {
            return Collections.emptyList();
        }
        return Arrays.stream(objClasses.split(OBJ_CLASSES_SEPARATOR))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
    }

    /**
     * Splits each pair at its first "=", so "description=a=b" maps description to "a=b". "junk"
     * (no "=") and "=v" (empty name) are skipped, and a repeated name keeps its last value. The
     * LinkedHashMap preserves input order.
     */
    private static Map<String, String> toAttributes(String attributes) {
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isBlank(attributes)) {
            return map;
        }
        for (String pair : attributes.split(ATTRS_SEPARATOR)) {
            String name = StringUtils.trim(StringUtils.substringBefore(pair, ATTR_NAME_VALUE_SEPARATOR));
            String value = StringUtils.trim(StringUtils.substringAfter(pair, ATTR_NAME_VALUE_SEPARATOR));
            // The contains check is needed because substringBefore returns the whole pair when no
            // "=" exists.
            if (StringUtils.isNotEmpty(name) && pair.contains(ATTR_NAME_VALUE_SEPARATOR)) {
                map.put(name, value);
            }
        }
        return map;
    }
}

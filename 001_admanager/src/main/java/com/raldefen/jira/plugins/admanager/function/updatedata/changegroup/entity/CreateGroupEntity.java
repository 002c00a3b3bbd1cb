/*
 * Holds the settings used when the target group must be created first: object classes, extra
 * attributes and base DN. Form values are read with a suffix-bearing key, while stored arguments
 * use plain keys that toMap writes and fromArgs reads back.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.entity;

import com.raldefen.jira.plugins.admanager.function.updatedata.utils.FormParamsUtils;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@EqualsAndHashCode
@ToString
public class CreateGroupEntity {
    private static final String GROUP_OBJ_CLASSES = "groupObjClasses";
    private static final String GROUP_ADDITIONAL_ATTRS = "groupAdditionalAttrs";
    private static final String GROUP_BASE_DN = "groupBaseDn";

    private final String groupObjClasses;
    private final String groupAdditionalAttrs;
    private final String groupBaseDn;

    /**
     * The suffix is passed in by ChangeGroupEntity from its Type, so the keys match the form
     * section being parsed.
     */
    public static CreateGroupEntity from(Map<String, Object> formParams, String namesSuffix) {
        return CreateGroupEntity.builder()
            .groupObjClasses(FormParamsUtils.getString(formParams, GROUP_OBJ_CLASSES + namesSuffix))
            .groupAdditionalAttrs(FormParamsUtils.getString(formParams, GROUP_ADDITIONAL_ATTRS + namesSuffix))
            .groupBaseDn(FormParamsUtils.getString(formParams, GROUP_BASE_DN + namesSuffix))
            .build();
    }

    public static CreateGroupEntity from(FunctionDescriptor descriptor) {
        final Map<String, String> args = descriptor.getArgs();
        return fromArgs(args);
    }

    /**
     * Arguments that are absent leave the matching field null.
     */
    public static CreateGroupEntity fromArgs(Map<String, String> args) {
        return CreateGroupEntity.builder()
            .groupObjClasses(args.get(GROUP_OBJ_CLASSES))
            .groupAdditionalAttrs(args.get(GROUP_ADDITIONAL_ATTRS))
            .groupBaseDn(args.get(GROUP_BASE_DN))
            .build();
    }

    /**
     * Its keys are merged into the parent's argument map, so they must not clash with
     * ChangeGroupEntity's own keys.
     */
    public Map<String, String> toMap() {
        final Map<String, String> map = new HashMap<>();
        map.put(GROUP_OBJ_CLASSES, groupObjClasses);
        map.put(GROUP_ADDITIONAL_ATTRS, groupAdditionalAttrs);
        map.put(GROUP_BASE_DN, groupBaseDn);

        return map;
    }
}

package com.raldefen.jira.plugins.admanager.function.updatedata.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;

import lombok.experimental.UtilityClass;

/**
 * Label of the field the affected user is taken from (same labels as the copy property post function).
 */
@UtilityClass
public class AffectedUserUtils {

    /**
     * @param userFrom "reporter", "assignee", "current" or the id of a custom field
     * @return label to show, empty when the custom field does not exist
     */
    public static String getAffectedUserField(String userFrom) {
        if (userFrom == null) {
            return "";
        }
        switch (userFrom) {
            case "reporter":
                return "Reporter";
            case "assignee":
                return "Assignee";
            case "current":
                return "Current user";
            default:
                CustomField cf = ComponentAccessor.getCustomFieldManager().getCustomFieldObject(userFrom);
                return cf != null ? cf.getName() : "";
        }
    }
}

/*
 * Data for a group-membership action form: custom fields offered for users and for groups, the
 * chosen user source and group selection, and the group-creation settings.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.dto;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ChangeGroupDto {

    private final List<CustomField> usersForGroup;
    private final List<CustomField> listForGroups;
    private final String userFrom;
    private final String groupSelect;
    private final String groupValue;
    private final boolean createGroup;
    private final CreateGroupDto createGroupData;
}

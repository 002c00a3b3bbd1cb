/*
 * View data for a group-membership action: user source id, its display name, and the group
 * selection.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ChangeGroupViewDto {

    private final String userFrom;
    private final String userFromName;
    private final String groupSelect;
    private final String groupValue;
}

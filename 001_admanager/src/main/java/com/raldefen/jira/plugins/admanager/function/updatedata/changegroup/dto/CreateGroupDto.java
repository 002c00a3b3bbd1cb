/*
 * Create-group settings as plain strings: object classes, additional attributes and base DN.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CreateGroupDto {

    private final String groupObjClasses;
    private final String groupAdditionalAttrs;
    private final String groupBaseDn;
}

/*
 * Immutable, builder-made data for the create-user action: attribute entities for the username and
 * password, further attributes, the text custom fields, object classes, the user base DN and DN
 * attribute, an account-activation flag, and an add-to-group flag with group settings that reuse
 * ChangeGroupDto.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.createuser.dto;

import com.atlassian.jira.issue.fields.CustomField;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.dto.ChangeGroupDto;
import com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity.AttributeEntity;
import com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity.AttributesEntities;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CreateUserDto {

    private final AttributeEntity userNameAttribute;
    private final AttributeEntity passwordAttribute;
    private final AttributesEntities attributes;
    private final List<CustomField> textCFList;
    private final String objectClasses;
    private final String userBaseDn;
    private final String userDnAttr;
    private final boolean activateAccount;
    private final boolean addNewUserToGroup;
    private final ChangeGroupDto addUserToGroupDto;
}

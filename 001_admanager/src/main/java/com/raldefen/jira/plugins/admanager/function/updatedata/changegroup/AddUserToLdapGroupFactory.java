/*
 * Configures the workflow post function that adds a user to a group. It turns submitted form
 * fields into stored descriptor parameters, and it rebuilds the view, input and edit models from a
 * saved FunctionDescriptor. Both directions go through ChangeGroupEntity, so the keys written by
 * getDescriptorParams are the ones the view and edit paths read back. The custom-field choices
 * come from the injected ChangeUserGroupInLdapFactory. Unlike the removal factory, the input and
 * edit models here also carry group-creation settings.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup;

import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunctionFactory;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.dto.ChangeGroupDto;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.dto.ChangeGroupViewDto;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.dto.CreateGroupDto;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.entity.ChangeGroupEntity;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.entity.CreateGroupEntity;
import com.raldefen.jira.plugins.admanager.function.updatedata.utils.AffectedUserUtils;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import jakarta.inject.Inject;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class AddUserToLdapGroupFactory implements UpdateDataFunctionFactory {

    /**
     * Supplies the candidate user fields and group fields for the input and edit forms; this
     * factory only passes those lists through.
     */
    private final ChangeUserGroupInLdapFactory changeUserGroupInLdapFactory;

    @Override
    public Map<String, String> getDescriptorParams(Map<String, Object> formParams) {
        // The form is parsed with the ADD_TO_GROUP type and flattened back into string pairs,
        // which is the shape the descriptor stores.
        return ChangeGroupEntity.from(formParams, ChangeGroupEntity.Type.ADD_TO_GROUP).toMap();
    }

    @Override
    public ChangeGroupViewDto getVelocityParamsForView(final FunctionDescriptor functionDescriptor) {
        ChangeGroupEntity data = ChangeGroupEntity.from(functionDescriptor);
        // The view model holds the saved user field and also a display name for it from
        // AffectedUserUtils, next to the saved group selection and value.
        return ChangeGroupViewDto.builder()
                .userFrom(data.getUserFrom())
                .userFromName(AffectedUserUtils.getAffectedUserField(data.getUserFrom()))
                .groupSelect(data.getGroup())
                .groupValue(data.getGroupValue())
                .build();
    }

    @Override
    public ChangeGroupDto getVelocityParamsForInput() {
        // A new form has no saved values, but createGroupData is still given an empty
        // CreateGroupDto. This matches what the edit path builds when group creation is off.
        return ChangeGroupDto.builder()
                .usersForGroup(changeUserGroupInLdapFactory.getUsersForGroup())
                .listForGroups(changeUserGroupInLdapFactory.getListForGroups())
                .createGroupData(CreateGroupDto.builder().build())
                .build();
    }

    @Override
    public ChangeGroupDto getVelocityParamsForEdit(final FunctionDescriptor functionDescriptor) {
        ChangeGroupEntity data = ChangeGroupEntity.from(functionDescriptor);
        // Saved choices are loaded back into the form. createGroupData is only filled from
        // getCreateGroupEntity when isCreateGroup is true, so that entity is not read when
        // creation is switched off.
        return ChangeGroupDto.builder()
                .usersForGroup(changeUserGroupInLdapFactory.getUsersForGroup())
                .listForGroups(changeUserGroupInLdapFactory.getListForGroups())
                .userFrom(data.getUserFrom())
                .groupSelect(data.getGroup())
                .groupValue(data.getGroupValue())
                .createGroup(data.isCreateGroup())
                .createGroupData(data.isCreateGroup()
                        ? getCreateGroupDto(data.getCreateGroupEntity())
                        : CreateGroupDto.builder().build())
                .build();
    }

    @Override
    public UpdateDataAction action() {
        // The same action value is returned by AddUserToLdapGroupFunction, which pairs this
        // configuration with that executor.
        return UpdateDataAction.ADD_USER_TO_GROUP;
    }

    /**
     * Copies the object classes, additional attributes and base DN of the group-creation settings
     * into the DTO that the edit form shows.
     */
    private CreateGroupDto getCreateGroupDto(CreateGroupEntity data) {
        return CreateGroupDto.builder()
                .groupObjClasses(data.getGroupObjClasses())
                .groupAdditionalAttrs(data.getGroupAdditionalAttrs())
                .groupBaseDn(data.getGroupBaseDn())
                .build();
    }
}

/*
 * Converts between the ActiveObjects Configuration record and the domain Configuration entity.
 * Lombok's UtilityClass makes both methods static, which is why callers use Mapper::mapToEntity.
 * Several columns have names that differ from the entity's, such as user synch login becoming
 * userLoginField and the unlimited group filter becoming groupFilter.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.BooleanUtils;

@UtilityClass
public class Mapper {

    /**
     * Builds a new entity from every stored column, ID included. Boolean columns go through
     * BooleanUtils.isTrue, so a null column reads as false. For example, a record with no
     * debug-mode value gives debugMode false.
     */
    public Configuration mapToEntity(com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration ao) {
        return Configuration.builder()
                .id(ao.getID())
                .name(ao.getName())
                .directoryId(ao.getDirectoryId())
                .url(ao.getUrl())
                .userDn(ao.getUserDn())
                .password(ao.getPasswordEncrypted())
                .baseDn(ao.getBaseDn())
                .userLoginField(ao.getUserSynchLogin())
                .userFilter(ao.getUserFilter())
                .followReferrals(BooleanUtils.isTrue(ao.getFollowRefferals()))
                .deleteForInactivePeriod(ao.getDeleteForInactivePeriod())
                .profileTitle(ao.getProfileTitle())
                .cronExpression(ao.getCronExpression())
                .enabled(BooleanUtils.isTrue(ao.getEnabled()))
                .lastSynchronizationDate(ao.getLastSynchDate())
                .synchronizeGroup(BooleanUtils.isTrue(ao.getSynchronizeGroup()))
                .groupAttributeName(ao.getGroupAttrName())
                .groupMemberAttributeName(ao.getMemberAttrName())
                .groupFilter(ao.getGroupFilterUnlimited())
                .fieldOrder(ao.getFieldOrder())
                .debugMode(BooleanUtils.isTrue(ao.getDebugMode()))
                .disableOptions(BooleanUtils.isTrue(ao.getDisableOptions()))
                .avatarField(ao.getAvatarField())
                .clearDataDisabledUsers(BooleanUtils.isTrue(ao.getClearDataDisabledUsers()))
                .build();
    }

    /**
     * Writes entity values onto the given record and returns that same record without saving it.
     * ID, field order and last synchronization date are never written here, so whatever those
     * columns already hold on an existing record stays put.
     */
    public com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration mapToAo(Configuration entity,
                                                                                                     com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration ao) {
        ao.setName(entity.getName());
        ao.setDirectoryId(entity.getDirectoryId());
        ao.setUrl(entity.getUrl());
        ao.setUserDn(entity.getUserDn());
        // The entity's password value goes into the encrypted-password column exactly as given;
        // this class does not transform it.
        ao.setPasswordEncrypted(entity.getPassword());
        ao.setBaseDn(entity.getBaseDn());
        ao.setUserSynchLogin(entity.getUserLoginField());
        ao.setUserFilter(entity.getUserFilter());
        ao.setFollowRefferals(entity.isFollowReferrals());
        ao.setDeleteForInactivePeriod(entity.getDeleteForInactivePeriod());
        ao.setProfileTitle(entity.getProfileTitle());
        ao.setCronExpression(entity.getCronExpression());
        ao.setEnabled(entity.isEnabled());
        ao.setSynchronizeGroup(entity.isSynchronizeGroup());
        ao.setGroupAttrName(entity.getGroupAttributeName());
        ao.setGroupFilterUnlimited(entity.getGroupFilter());
        ao.setMemberAttrName(entity.getGroupMemberAttributeName());
        ao.setDebugMode(entity.isDebugMode());
        ao.setDisableOptions(entity.isDisableOptions());
        ao.setAvatarField(entity.getAvatarField());
        ao.setClearDataDisabledUsers(entity.isClearDataDisabledUsers());
        return ao;
    }
}

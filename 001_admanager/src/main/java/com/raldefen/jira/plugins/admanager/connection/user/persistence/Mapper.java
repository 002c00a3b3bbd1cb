/*
 * Converts between the stored UserAd row and the User entity, with the row's long DN column
 * carrying the entity's userDn.
 */
package com.raldefen.jira.plugins.admanager.connection.user.persistence;

import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;

import lombok.experimental.UtilityClass;

@UtilityClass
class Mapper {

    static User mapToEntity(UserAd ao) {
        return User.builder()
                .id(ao.getID())
                .configurationId(ao.getConfigurationId())
                .userDn(ao.getLongUserDn())
                .userKey(ao.getUserKey())
                .build();
    }

    /**
     * Copies the entity's fields onto the row it is given and returns that row. The row's ID is
     * left unchanged, and nothing is saved here.
     */
    static UserAd mapToAO(User entity, UserAd ao) {
        ao.setUserKey(entity.getUserKey());
        ao.setConfigurationId(entity.getConfigurationId());
        ao.setLongUserDn(entity.getUserDn());
        return ao;
    }
}

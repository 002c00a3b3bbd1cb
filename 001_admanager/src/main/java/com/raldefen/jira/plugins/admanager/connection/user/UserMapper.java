/*
 * Converts a stored User entity into a ConnectionDto: the DTO's id is the user's configuration ID,
 * and inside it a UserDto carries the DN and one UserAttributeDto per stored attribute.
 */
package com.raldefen.jira.plugins.admanager.connection.user;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.dto.ConnectionDto;
import com.raldefen.jira.plugins.admanager.connection.user.dto.UserAttributeDto;
import com.raldefen.jira.plugins.admanager.connection.user.dto.UserDto;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;

import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
class UserMapper {


    ConnectionDto getConnectionDto(User userAd) {
        return ConnectionDto.builder()
                .id(userAd.getConfigurationId())
                .user(getUserDto(userAd))
                .build();
    }

    private UserDto getUserDto(User userAd) {
        return UserDto.builder()
                .userDn(userAd.getUserDn())
                .attributes(getUserAttributeDtos(userAd))
                .build();
    }

    private List<UserAttributeDto> getUserAttributeDtos(User userAd) {
        // Keeps the order of getUserAttributes and maps each entry on its own.
        return userAd.getUserAttributes().stream()
                .map(UserMapper::getUserAttributeDto)
                .collect(Collectors.toList());
    }

    private UserAttributeDto getUserAttributeDto(UserAttribute userAttribute) {
        return UserAttributeDto.builder()
                .nameInJira(userAttribute.getFieldNameInJira())
                .value(userAttribute.getAttrValue())
                .build();
    }
}

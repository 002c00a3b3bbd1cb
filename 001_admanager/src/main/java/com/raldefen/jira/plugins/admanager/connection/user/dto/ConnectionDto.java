/*
 * Carries a connection's numeric id together with the user data found for it. Lombok generates the
 * builder, constructors and accessors.
 */
package com.raldefen.jira.plugins.admanager.connection.user.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@JsonAutoDetect
public class ConnectionDto {
    private int id;
    private UserDto user;
}

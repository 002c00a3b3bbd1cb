/*
 * Groups a user string with the list of connections found for it in the database. Lombok provides
 * the builder, constructors and accessors.
 */
package com.raldefen.jira.plugins.admanager.connection.user.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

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
public class DbResultDto {
    private String user;
    private List<ConnectionDto> connections;
}

/*
 * Jackson-bound request body holding a connection id and a list of updates; @Valid makes
 * validation check every update entry too.
 */
package com.raldefen.jira.plugins.admanager.rest.open.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import jakarta.validation.Valid;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonAutoDetect
@NoArgsConstructor
public class ConnectionUpdateDto {

  private String connectionId;

  @Valid private List<UpdateDto> update;
}

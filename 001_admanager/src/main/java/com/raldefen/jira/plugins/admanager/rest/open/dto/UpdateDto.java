/*
 * Request body of an update: connection changes and user data entries. Each element is validated
 * through @Valid, and a missing key leaves an empty list.
 */
package com.raldefen.jira.plugins.admanager.rest.open.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import jakarta.validation.Valid;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonAutoDetect
@NoArgsConstructor
public class UpdateDto {

    @Valid private List<ConnectionDataUpdateDto> connection = new ArrayList<>();

    @Valid private List<UserDataUpdateDto> data = new ArrayList<>();
}

/*
 * Holds a validation outcome: a valid flag and an error message that only the invalid factory
 * fills in.
 */
package com.raldefen.jira.plugins.admanager.connection.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@Builder(access = AccessLevel.PUBLIC)
@AllArgsConstructor
@RequiredArgsConstructor
public class ValidationResultDTO {

	/**
	 * Being final, this flag is the only parameter of the required-args constructor, which leaves
	 * errorMessage null.
	 */
	private final boolean valid;
	private String errorMessage;

	public static ValidationResultDTO valid() {
		return ValidationResultDTO.builder().valid(true).build();
	}

	public static ValidationResultDTO invalid(String message) {
		return ValidationResultDTO.builder().valid(false).errorMessage(message).build();
	}
}

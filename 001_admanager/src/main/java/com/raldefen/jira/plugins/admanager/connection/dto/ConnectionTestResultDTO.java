/*
 * Carries the outcome of a connection test as a success flag plus an optional message, and Jackson
 * auto-detection lets it be serialized. The two factories build the usual pass and fail results.
 */
package com.raldefen.jira.plugins.admanager.connection.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder(access = AccessLevel.PUBLIC)
@AllArgsConstructor
@NoArgsConstructor
@JsonAutoDetect
public class ConnectionTestResultDTO {

	private String message;
	private boolean success;

	/**
	 * The message stays null here; only failures carry text.
	 */
	public static ConnectionTestResultDTO success() {
		return ConnectionTestResultDTO.builder().success(true).build();
	}

	public static ConnectionTestResultDTO fail(String message) {
		return ConnectionTestResultDTO.builder().success(false).message(message).build();
	}
}

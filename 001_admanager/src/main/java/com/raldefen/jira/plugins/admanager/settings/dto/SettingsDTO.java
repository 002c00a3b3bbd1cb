/*
 * Serializable settings payload with one analytics flag; Lombok generates accessors, builder and
 * both constructors for Jackson.
 */
package com.raldefen.jira.plugins.admanager.settings.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonAutoDetect
public class SettingsDTO {

    private boolean allowAnalytics;
}

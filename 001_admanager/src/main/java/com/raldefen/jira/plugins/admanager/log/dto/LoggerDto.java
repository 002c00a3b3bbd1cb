/*
 * Immutable logger name and level pair, created via its builder.
 */
package com.raldefen.jira.plugins.admanager.log.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class LoggerDto {
    String name;
    String level;
}

/*
 * Pairs a SourceType with its value, whose kind depends on the type as resolved by the
 * configuration manager.
 */
package com.raldefen.jira.plugins.admanager.customfield.api;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@ToString
@Getter
public class UserSource {
    SourceType sourceType;
    Object value;
}

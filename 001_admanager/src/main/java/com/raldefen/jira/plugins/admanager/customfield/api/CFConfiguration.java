/*
 * Read-only result of the configuration lookup, made with its builder; it holds the user source,
 * the per-connection field lists and three display flags.
 */
package com.raldefen.jira.plugins.admanager.customfield.api;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
public class CFConfiguration {
    private UserSource userSource;
    private Map<Integer, List<Field>> fieldsByConnection;
    private boolean hideLabels;
    private boolean showOnPortal;
    private boolean prettyPrint;
}

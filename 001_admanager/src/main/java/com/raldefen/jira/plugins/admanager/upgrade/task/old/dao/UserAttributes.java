package com.raldefen.jira.plugins.admanager.upgrade.task.old.dao;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Attribute values the old "ad-integration" plug-in kept for a user: field name in Jira to value.
 */
@Deprecated
@Getter
@AllArgsConstructor
public class UserAttributes {

    private final String userKey;
    private final Map<String, String> fields;
}

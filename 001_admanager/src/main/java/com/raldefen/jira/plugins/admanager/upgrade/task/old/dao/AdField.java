package com.raldefen.jira.plugins.admanager.upgrade.task.old.dao;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Field definition of the old "ad-integration" plug-in; all values are the raw strings of its application properties.
 */
@Deprecated
@Getter
@AllArgsConstructor
public class AdField {

    private final String adField;
    private final String jiraField;
    private final String description;
    private final String reffToUser;
    private final String selectFieldCFid;
    private final String sortCF;
    private final String showOnPanel;
}

/*
 * Entry shown on the field's configuration screen. Its edit URL and object key are fixed, and its
 * display name and display name key are both the text given to the constructor. It returns itself
 * as the configuration object and renders empty view HTML, so it acts only as a link to the
 * configuration action.
 */
package com.raldefen.jira.plugins.admanager.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class UserAdAttributesCFConfigItem implements FieldConfigItemType {

    private static final String CONFIG_ACTION = "ADFieldsCfgAction!group.jspa";
    /**
     * Used unchanged as both the display name and the display name key.
     */
    protected final String displayName;

    @Override
    public String getBaseEditUrl() {
        return CONFIG_ACTION;
    }

    @Override
    public String getObjectKey() {
        return "ad-cf-cfg-item";
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDisplayNameKey() {
        return displayName;
    }

    @Override
    public Object getConfigurationObject(Issue issue, FieldConfig config) {
        return this;
    }

    @Override
    public String getViewHtml(FieldConfig fieldConfig, FieldLayoutItem fieldLayoutItem) {
        return "";
    }
}

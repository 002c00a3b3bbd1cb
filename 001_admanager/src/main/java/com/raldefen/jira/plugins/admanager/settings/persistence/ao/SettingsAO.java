/*
 * Active Objects entity mapped to the SETTINGS table, holding one boolean analytics column.
 */
package com.raldefen.jira.plugins.admanager.settings.persistence.ao;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("SETTINGS")
public interface SettingsAO extends Entity {

    void setAllowAnalytics(boolean allowAnalytics);

    boolean isAllowAnalytics();
}

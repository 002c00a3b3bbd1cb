/*
 * Declares read-only lookups for the older integration settings: configuration names and their
 * records, field mappings per configuration, last sync text, one user's attribute values and a
 * service name.
 */
package com.raldefen.jira.plugins.admanager.upgrade.task.old.service;

import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.upgrade.task.old.dao.AdConfiguration;
import com.raldefen.jira.plugins.admanager.upgrade.task.old.dao.AdField;
import com.raldefen.jira.plugins.admanager.upgrade.task.old.dao.UserAttributes;

import java.util.List;

@Deprecated
public interface ADIntegrationDAOService {

    List<String> getConfigurationNames();

    List<AdConfiguration> getADConfigurationList();

    List<AdField> getADFieldListbyConfName(String confName);

    String getLastSynch(String confName);

    UserAttributes getUserAttributesByLoginAd(String confName, ApplicationUser loginAd, boolean getNull);

    String getServiceName();
}

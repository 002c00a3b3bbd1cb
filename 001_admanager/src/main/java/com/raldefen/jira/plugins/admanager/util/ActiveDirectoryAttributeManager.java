/*
 * Declares the public read API for the plugin's Active Directory data: stored connections, the AD
 * fields under them, and the attribute values saved for a user. Most lookups come as overloads
 * that take either a numeric ID or a name for the connection, and either a user object or a login
 * string for the user.
 */
package com.raldefen.jira.plugins.admanager.util;

import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;

import java.util.List;
import java.util.Map;

public interface ActiveDirectoryAttributeManager {

    List<Configuration> getConnections();

    Configuration getConnection(Integer id);

    Configuration getConnection(String name);

    FieldAd getField(Integer id);

    FieldAd getField(Integer connId, String fieldNameInAD);

    FieldAd getField(String connName, String fieldNameInAD);

    Map<String, String> getUserAttributes(String userLogin, Integer connId);

    Map<String, String> getUserAttributes(String userLogin, String connName);

    Map<String, String> getUserAttributes(ApplicationUser user, Integer connId);

    Map<String, String> getUserAttributes(ApplicationUser user, String connName);

    String getUserAttribute(String userLogin, Integer fieldId);

    String getUserAttribute(ApplicationUser user, Integer fieldId);

    String getUserAttribute(String userLogin, Integer connId, String fieldNameInJira);

    String getUserAttribute(ApplicationUser user, Integer connId, String fieldNameInJira);

    String getUserAttribute(String userLogin, String connName, String fieldNameInJira);

    String getUserAttribute(ApplicationUser user, String connName, String fieldNameInJira);
}

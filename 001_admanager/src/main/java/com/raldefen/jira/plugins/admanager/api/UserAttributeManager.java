package com.raldefen.jira.plugins.admanager.api;

import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.api.dto.UserFieldDTO;

import java.util.Map;

/**
 * Exported as a service by UserAttributeManagerImpl, so its callers live outside this plugin.
 * Overloads taking a user key or name resolve the user first and then behave like the
 * ApplicationUser overloads. A blank or unknown key or name gives the same empty map or "" as a
 * missing attribute. With an invalid license every method returns null, an empty map or "".
 * Overloads taking a connection name look the connection up and give an empty result for an
 * unknown name. Field lookups by connection match the name in Active Directory, while attribute
 * lookups match the name in Jira. The last method's third parameter is used as the name in Jira.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public interface UserAttributeManager {

    /**
     * Retrieve particular field result by its id
     *
     * @param id field id
     * @return user field or null if field was not found.
     */
    UserFieldDTO getField(Integer id);

    /**
     * Retrieve particular field result by its name in ad and connection id.
     * Only single fields will be returned.
     *
     * @param connectionId  connection id
     * @param fieldNameInAD field name in Active Directory
     * @return user field or null if field was not found.
     */
    UserFieldDTO getField(Integer connectionId, String fieldNameInAD);

    /**
     * Retrieve particular field result by its name in ad and connection name.
     * Only single fields will be returned.
     *
     * @param connectionName connection name from configuration
     * @param fieldNameInAD  field name in active directory
     * @return user field or null if field was not found
     */
    UserFieldDTO getField(String connectionName, String fieldNameInAD);

    /**
     * Retrieve attributes of the user for particular connection configuration.
     * UserAttributes are returned in a Map where key is the name of the field in Jira
     * and value is the value of the attribute. May contain multiple.
     *
     * @param userKeyOrName user key or user name
     * @param connId        connection id
     * @return attributes map or empty collection if user does not exist or attributes were not synced yet
     */
    Map<String, String> getAttributes(String userKeyOrName, Integer connId);

    /**
     * Identical to {@link #getAttributes(String, Integer)} except connection name is used to perform attribute query.
     * The name should be the one specified in connection configuration.
     *
     * @param userKeyOrName user key or user name.
     * @param connName      connection name.
     * @return attributes map or empty collection if user does not exist or attributes were not synced yet
     */
    Map<String, String> getAttributes(String userKeyOrName, String connName);

    /**
     * Retrieve attributes of the user for particular connection configuration.
     * UserAttributes are returned in a Map where key is the name of the field in Jira
     * and value is the value of the attribute.
     * May contain multiple values.
     *
     * @param user   user instance
     * @param connId connection id
     * @return attributes map or empty collection if user is null, there is no such connection or attributes were not synced yet
     */
    Map<String, String> getAttributes(ApplicationUser user, Integer connId);

    /**
     * Identical to {@link #getAttributes(ApplicationUser, Integer)}.
     * except connection name is used to perform attribute query.
     * The name should be the one specified in connection configuration.
     *
     * @param user     user instance
     * @param connName connection name.
     * @return attributes map or empty collection if user is null, there is no such connection or attributes were not synced yet
     */
    Map<String, String> getAttributes(ApplicationUser user, String connName);

    /**
     * Fetch value of the particular attribute for the user.
     *
     * @param userKeyOrName user key or user name
     * @param fieldId       id of the field corresponding to a connection
     * @return value of the attribute or empty string if attribute was not synced yet or not found
     */
    String getAttribute(String userKeyOrName, Integer fieldId);

    /**
     * Fetch value of the particular attribute for the user.
     *
     * @param user    user instance
     * @param fieldId id of the field corresponding to a connection
     * @return value of the attribute or empty string if attribute was not synced yet or not found
     */
    String getAttribute(ApplicationUser user, Integer fieldId);

    /**
     * Get user attribute by connection id and field name in Jira
     *
     * @param userKeyOrName   user key or user name
     * @param connId          connection id
     * @param fieldNameInJira field name in Jira
     * @return attributes values as string or empty string if attribute was not synced yet or not found.
     */
    String getAttribute(String userKeyOrName, Integer connId, String fieldNameInJira);

    /**
     * Get user attribute by connection id and field name.
     *
     * @param user            user instance
     * @param connId          connection id.
     * @param fieldNameInJira field name.
     * @return attribute values as string or empty string if attribute was not synced yet or not found.
     */
    String getAttribute(ApplicationUser user, Integer connId, String fieldNameInJira);

    /**
     * Identical to {@link #getAttribute(String, Integer, String)} except connection name is used to perform attribute query.
     * The name should be the one specified in connection configuration.
     *
     * @param userKeyOrName  user key or user name
     * @param connectionName connection name provided in the configuration.
     * @param fieldNameInJira      attribute name
     * @return attribute values as string
     */
    String getAttribute(String userKeyOrName, String connectionName, String fieldNameInJira);

    /**
     * Identical to {@link #getAttribute(ApplicationUser, Integer, String)} except connection name is used to perform attribute query.
     * The name should be the one specified in connection configuration.
     *
     * @param user     user instance
     * @param connName connection name provided in the configuration.
     * @param attrName attribute name
     * @return attribute values as string or empty string if attribute was not found
     */
    String getAttribute(ApplicationUser user, String connName, String attrName);
}

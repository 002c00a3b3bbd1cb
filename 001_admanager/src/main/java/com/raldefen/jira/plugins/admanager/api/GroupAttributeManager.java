package com.raldefen.jira.plugins.admanager.api;

import com.raldefen.jira.plugins.admanager.api.dto.GroupFieldDTO;

import java.util.Map;

/**
 * This service retrieves group field and attribute information.
 */
@SuppressWarnings("UnusedReturnValue")
public interface GroupAttributeManager {

    /**
     * Retrieve particular field result by its id
     *
     * @param id field id
     * @return group field or null if group field was not found.
     */
    GroupFieldDTO getField(Integer id);

    /**
     * Retrieve particular field result by its name in ad and connection id.
     * Only single fields will be returned.
     *
     * @param connectionId  connection id
     * @param fieldNameInAd field name in Active Directory
     * @return group field or null if group field was not found.
     */
    GroupFieldDTO getField(Integer connectionId, String fieldNameInAd);

    /**
     * Retrieve particular field result by its name in ad and connection name.
     * Only single fields will be returned.
     *
     * @param connectionName connection name
     * @param fieldNameInAd  field name in Active Directory
     * @return group field or null if group field was not found.
     */
    GroupFieldDTO getField(String connectionName, String fieldNameInAd);

    /**
     * Retrieve attributes of groups for particular connection configuration.
     * Attributes are returned in a Map where key is the name of the field in Jira
     * and value is the value of the attribute. May contain multiple.
     *
     * @param groupName    group name
     * @param connectionId connection id
     * @return attributes map or empty collection if group does not exist or attributes were not synced yet
     */
    Map<String, String> getAttributes(String groupName, Integer connectionId);

    /**
     * Identical to {@link #getAttributes(String, Integer)} except connection name is used to perform attribute query.
     * The name should be the one specified in connection configuration
     *
     * @param groupName        group name
     * @param connectionName   connection name
     * @return attributes map or empty collection if group does not exist, connection name is wrong or attributes were not synced yet
     */
    Map<String, String> getAttributes(String groupName, String connectionName);

    /**
     * Fetch value of the particular attribute for the group.
     *
     * @param groupName group name
     * @param fieldId   id of the field corresponding to a connection
     * @return value of the attribute or empty string if attribute was not synced yet or not found
     */
    String getAttribute(String groupName, Integer fieldId);

    /**
     * Fetch value of the particular attribute for the group.
     *
     * @param groupName     group name
     * @param connectionId  id of the connection
     * @param fieldNameInJira field name in Jira
     * @return value of the attribute or empty string if attribute was not synced yet or not found
     */
    String getAttribute(String groupName, Integer connectionId, String fieldNameInJira);

    /**
     * Identical to {@link #getAttribute(String, Integer, String)} except connection name is used to perform attribute query.
     * The name should be the one specified in connection configuration.
     *
     * @param groupName      group name
     * @param connectionName connection name provided in the configuration.
     * @param fieldNameInJira      attribute name
     * @return attribute values as string
     */
    String getAttribute(String groupName, String connectionName, String fieldNameInJira);
}

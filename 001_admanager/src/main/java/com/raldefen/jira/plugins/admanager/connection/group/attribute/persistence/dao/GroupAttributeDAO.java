/*
 * Declares lookups of group attribute rows, which link a group to a field and hold its value.
 * Groups are matched by numeric id or by name, and fields by id or by their Jira name within a
 * connection.
 */
package com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAO;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.ao.GroupAttributeAO;

import java.util.List;

public interface GroupAttributeDAO extends BaseDAO<GroupAttributeAO> {
	List<GroupAttributeAO> findByGroupAndField(int groupId, int fieldId);

	List<GroupAttributeAO> findByGroupAndField(String groupName, int fieldId);

	List<GroupAttributeAO> findByGroupAndField(String groupName, int connectionId, String fieldNameInJira);

	List<GroupAttributeAO> findByGroupAndConnection(String groupName, int connectionId);

	List<GroupAttributeAO> getForField(int fieldId);

	List<GroupAttributeAO> getForGroup(int groupId);
}

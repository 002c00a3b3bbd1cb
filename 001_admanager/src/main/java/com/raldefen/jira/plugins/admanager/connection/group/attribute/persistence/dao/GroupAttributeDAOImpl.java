/*
 * Answers group attribute lookups with Active Objects queries on the GROUP_ATTRIBUTE table,
 * filtering on its FIELD_ID and GROUP_AD_ID columns. Lookups by group name join the group table
 * under the alias groupAd and filter on its GROUP_NAME and CONFIGURATION_ID columns. The lookup by
 * Jira field name first resolves the field through GroupFieldDAO, then reuses the query by group
 * name and field id.
 */
package com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAOImpl;
import com.raldefen.jira.plugins.admanager.ao.EnhancedActiveObjects;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.ao.GroupAttributeAO;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.dao.GroupFieldDAO;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.ao.GroupAd;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class GroupAttributeDAOImpl extends BaseDAOImpl<GroupAttributeAO> implements GroupAttributeDAO {

	private static final String FIELD_ID = "FIELD_ID";
	private static final String VALUE = "VALUE";
	private static final String GROUP_AD_ID = "GROUP_AD_ID";
	/**
	 * Entity class shared by every query here and handed to the base DAO through getType.
	 */
	private static final Class<GroupAttributeAO> type = GroupAttributeAO.class;

	private final GroupFieldDAO groupFieldDAO;

	@Inject
	protected GroupAttributeDAOImpl(EnhancedActiveObjects ao, GroupFieldDAO groupFieldDAO) {
		super(ao);
		this.groupFieldDAO = groupFieldDAO;
	}

	@Override
	protected Class<GroupAttributeAO> getType() {
		return type;
	}

	@Override
	public List<GroupAttributeAO> findByGroupAndField(int groupId, int fieldId) {
		return ao.findAll(type, Query.select()
				.where(FIELD_ID + " = ? AND " + GROUP_AD_ID + " = ?", fieldId, groupId));
	}

	@Override
	public List<GroupAttributeAO> findByGroupAndField(String groupName, int fieldId) {
		// The group is matched by name only; this query applies no configuration id.
		return ao.findAll(type, queryJoinedGroupAd()
				.where(FIELD_ID + " = ? AND " + "groupAd.GROUP_NAME" + " = ?", fieldId, groupName));
	}

	@Override
	public List<GroupAttributeAO> findByGroupAndField(String groupName, int connectionId, String fieldNameInJira) {
		// When the connection has no field with that Jira name, an empty list is returned and no
		// attribute query runs.
		return groupFieldDAO.findOneByNameInJira(connectionId, fieldNameInJira)
				.map(groupField -> findByGroupAndField(groupName, groupField.getID()))
				.orElse(Collections.emptyList());
	}

	@Override
	public List<GroupAttributeAO> findByGroupAndConnection(String groupName, int connectionId) {
		return ao.findAll(type, queryJoinedGroupAd()
				.where("groupAd.GROUP_NAME" + " = ? AND " + "groupAd.CONFIGURATION_ID" + " = ?",
						groupName, connectionId));
	}

	@Override
	public List<GroupAttributeAO> getForField(int fieldId) {
		return ao.findAll(type, Query.select()
				.where(FIELD_ID + " = ?", fieldId));
	}

	@Override
	public List<GroupAttributeAO> getForGroup(int groupId) {
		return ao.findAll(type, Query.select()
				.where(GROUP_AD_ID + " = ?", groupId));
	}

	public void deleteForField(int fieldId) {
		List<GroupAttributeAO> attrs = ao.findAll(type, Query.select().where(FIELD_ID + " = ?", fieldId));
		// All matched rows are deleted in one call; with no matches the array passed is empty.
		ao.delete(attrs.toArray(new GroupAttributeAO[0]));
	}

	private Query queryJoinedGroupAd() {
		// Aliasing GroupAd as groupAd lets where clauses name its columns as groupAd.X, and the
		// join pairs each attribute's GROUP_AD_ID with the group's ID.
		return Query.select()
				.alias(GroupAd.class, "groupAd")
				.join(GroupAd.class, GROUP_AD_ID + " = groupAd.ID");
	}

}

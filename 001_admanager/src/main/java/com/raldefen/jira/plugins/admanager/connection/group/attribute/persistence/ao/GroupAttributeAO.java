/*
 * Active Objects entity for the GROUP_ATTRIBUTE table: each row links one group (GroupAd) and one
 * group field to a text value, stored in a column of unlimited length.
 */
package com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.ao;

import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.ao.GroupAd;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("GROUP_ATTRIBUTE")
public interface GroupAttributeAO extends Entity {

	GroupAd getGroupAd();

	void setGroupAd(GroupAd groupAd);

	GroupField getField();

	void setField(GroupField field);

	@StringLength(StringLength.UNLIMITED)
	String getValue();

	void setValue(String value);
}

/*
 * Active Objects entity for one stored attribute value of a user, linked to that user and to the
 * field it belongs to.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface UserAttr extends Entity {

	UserAd getUserAd();
	void setUserAd(UserAd user);

    @Deprecated
	String getAttrKey();

    FieldAd getField();
	void setField(FieldAd field);

	@StringLength(StringLength.UNLIMITED)
	String getAttrValue();
	void setAttrValue(String value);

    /**
     * Lowercase copy of the value, used for case-insensitive LIKE searches;
     * UserAttributeDAOImpl.save fills it.
     */
    @StringLength(StringLength.UNLIMITED)
	String getLowerCaseAttrValue();
	void setLowerCaseAttrValue(String value);
}

package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.cache;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Caches, per Jira field name and list of AD fields, each attribute value mapped to the keys of
 * the users holding it.
 */
public interface ADAttributesCacheManager {
	/**
	 * Obtain user AD attributes.
	 *
	 * @param fieldNameJira the field name Jira
	 * @param fieldsAd the fields Ad
	 * @return the cached values and users for field
	 */
	Map<String, Set<String>> getCachedValuesAndUsersForField(String fieldNameJira, List<UserField> fieldsAd);

	/**
	 * Clear cache.
	 */
	void clearCache();
}

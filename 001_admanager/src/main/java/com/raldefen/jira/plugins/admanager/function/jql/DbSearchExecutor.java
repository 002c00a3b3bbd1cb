/*
 * Contract for a lookup that takes a field, a value and a user-attribute filter, and returns a
 * list of user matches.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;

import java.util.List;
import java.util.function.Predicate;

public interface DbSearchExecutor {

    List<JqlUserMatch> execute(String field, String value, Predicate<UserAttribute> userAttrPredicate);
}

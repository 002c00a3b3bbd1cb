/*
 * Strategy that turns one raw attribute value of a field into a typed value.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.converter;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

public interface AttributeValueConverter<T> {
    T convert(UserField field, String value);
}

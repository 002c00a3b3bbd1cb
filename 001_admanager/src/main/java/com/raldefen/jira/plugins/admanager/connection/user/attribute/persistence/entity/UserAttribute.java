/*
 * Value object for one user attribute, holding ids and the raw value. The related user and field
 * are looked up through ApplicationContextUtils repositories on the first getter call and cached
 * after that.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.utils.ApplicationContextUtils;

import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class UserAttribute {
    private int id;
    private int userId;
    private int fieldId;
    private String attrValue;

    /**
     * A lazy getter computes this once. Changing userId later does not refresh the cached user.
     */
    @Getter(lazy = true)
    private final Optional<User> user = ApplicationContextUtils.getUserRepository().getUser(userId);

    public String getFieldNameInJira() {
        // Returns an empty string when fieldId resolves to no field.
        return getField().map(UserField::getNameInJira).orElse("");
    }

    @Getter(lazy = true)
    private final Optional<UserField> field = ApplicationContextUtils.getUserFieldRepository().getField(fieldId);
}

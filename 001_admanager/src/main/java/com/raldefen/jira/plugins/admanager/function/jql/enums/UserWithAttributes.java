/*
 * Groups user attributes by their owning user so a search can test a predicate per user and report
 * the user name and field ids involved. Attributes without a user, or whose user has no
 * application user, are dropped before grouping.
 */
package com.raldefen.jira.plugins.admanager.function.jql.enums;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Data;

@Data
class UserWithAttributes {

    private final User user;
    private final List<UserAttribute> attributes;

    /**
     * Groups by user key; the order of the returned groups is not defined, since groupingBy builds
     * a HashMap by default.
     */
    static Collection<UserWithAttributes> collectionFromAttributes(List<UserAttribute> mixedAttributes) {
        return mixedAttributes
                .stream()
                .filter(attribute -> getUser(attribute) != null)
                .filter(attribute -> getUser(attribute).getApplicationUser() != null)
                .collect(Collectors.groupingBy(UserWithAttributes::getUserKey,
                        Collectors.collectingAndThen(Collectors.toList(), UserWithAttributes::toUserWithAttributes))).values();
    }

    private static UserWithAttributes toUserWithAttributes(List<UserAttribute> attrs) {
        // Every group built by groupingBy has at least one attribute, so the first attribute's
        // user stands for the whole group.
        User u = !attrs.isEmpty() ? getUser(attrs.get(0)) : null;
        return new UserWithAttributes(u, attrs);
    }

    private static User getUser(UserAttribute userAttribute) {
        return userAttribute.getUser().orElse(null);
    }

    private static String getUserKey(UserAttribute userAttribute) {
        return userAttribute.getUser().map(User::getUserKey).orElse(null);
    }

    boolean anyAttributeMatches(Predicate<UserAttribute> predicate) {
        return attributes.stream().anyMatch(predicate);
    }

    /**
     * Duplicate field ids across this user's attributes collapse into one entry.
     */
    Set<Integer> getFieldsIds() {
        return attributes.stream().map(UserAttribute::getFieldId).collect(Collectors.toSet());
    }

    /**
     * Relies on the non-null application user ensured by the filter in collectionFromAttributes.
     */
    String getUsername() {
        return user.getApplicationUser().getUsername();
    }

}

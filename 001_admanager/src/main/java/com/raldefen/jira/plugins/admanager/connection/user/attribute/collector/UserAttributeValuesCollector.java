/*
 * Static helpers that drop blank values from a list and join the rest with "," for storage or ", "
 * for display; the stream collector gathers to a list first and then applies the same join.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.collector;

import java.util.List;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Joins the values of a multi-valued attribute into one string.
 * Blank values are skipped.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class UserAttributeValuesCollector {

    private static final String VALUES_DELIMITER = ",";
    private static final String VALUES_DISPLAY_DELIMITER = ", ";

    /**
     * ["a", " ", "b"] gives "a,b"; an all-blank list gives "".
     */
    public static String joinValues(List<String> values) {
        return String.join(VALUES_DELIMITER, toNonBlankValues(values));
    }

    public static String joinValuesWithSpace(List<String> values) {
        return String.join(VALUES_DISPLAY_DELIMITER, toNonBlankValues(values));
    }

    /**
     * Null, empty and whitespace-only elements are removed; a null list throws
     * NullPointerException.
     */
    public static List<String> toNonBlankValues(List<String> values) {
        return values.stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }

    public static Collector<String, ?, String> joinValuesCollector() {
        return Collectors.collectingAndThen(Collectors.toList(), UserAttributeValuesCollector::joinValues);
    }
}

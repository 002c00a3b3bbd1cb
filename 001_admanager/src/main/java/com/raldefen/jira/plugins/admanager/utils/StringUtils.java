/*
 * Small string helpers: parsing comma-separated integers, removing NUL characters, trimming each
 * array element and reducing text to plain text with the OWASP HTML sanitizer.
 */
package com.raldefen.jira.plugins.admanager.utils;

import com.google.common.primitives.Ints;

import jakarta.annotation.Nonnull;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

public final class StringUtils {

    /**
     * Built with no allowed elements, so sanitizing removes every tag and keeps only the text
     * content.
     */
    private static final PolicyFactory sanitizer = new HtmlPolicyBuilder().toFactory();

    private StringUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Entries that do not parse are dropped without error: " 1, x,3" becomes [1, 3], and an empty
     * string gives an empty list because the single empty piece fails to parse.
     */
    public static List<Integer> commaSeparatedStringAsIntList(String commaSeparated) {
        return Arrays.stream(commaSeparated.split(","))
                .map(String::trim)
                .map(Ints::tryParse)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Nonnull
    public static String removeNullBytes(String result) {
        return result.replace("\0", "");
    }

    public static String sanitize(String source) {
        // The sanitizer escapes special characters in text, so unescaping afterwards turns
        // entities back into characters: "<b>a&amp;b</b>" comes out as "a&b".
        return StringEscapeUtils.unescapeHtml4(sanitizer.sanitize(source));
    }

    public static String[] trimAll(String[] array) {
        // Sized to the input, so toArray fills this array instead of allocating a new one.
        String[] trimmedArray = new String[array.length];
        trimmedArray = Arrays.stream(array)
                .map(String::trim)
                .collect(Collectors.toList())
                .toArray(trimmedArray);
        return trimmedArray;
    }
}

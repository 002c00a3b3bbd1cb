/*
 * SQL fragment helpers for Active Objects queries: bind-parameter lists, and a case-insensitive
 * equality clause adjusted per database.
 */
package com.raldefen.jira.plugins.admanager.ao;

import com.google.common.base.Preconditions;
import com.raldefen.jira.plugins.admanager.utils.DataBaseUtils;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ActiveObjectsUtils {

    public static String createPlaceholders(int n) {
        Preconditions.checkArgument(n > 0);
        // For example, n=3 gives "?, ?, ?", while an n of zero or less fails the precondition with
        // IllegalArgumentException.
        return IntStream.range(0, n).mapToObj(i -> "?").collect(Collectors.joining(", "));
    }

    public static String lowerCaseQuery(String attributeName) {
        if (DataBaseUtils.isMsSQL()) {
            return "LOWER(CAST (" + attributeName + " AS VARCHAR(MAX))) = ? ";
        } else if (DataBaseUtils.isPostgreSql()) {
            // The name is quoted so PostgreSQL keeps its case instead of folding it to lower case.
            return "lower(\"" + attributeName + "\") = ? ";
        }
        return "lower(" + attributeName + ") = ? ";
    }
}

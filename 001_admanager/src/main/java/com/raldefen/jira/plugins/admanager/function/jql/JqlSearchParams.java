package com.raldefen.jira.plugins.admanager.function.jql;

import com.raldefen.jira.plugins.admanager.function.jql.enums.SearchOperator;

import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Search part of a JQL function's arguments: {@code key, value[, operator]} starting at {@code offset}
 * ({@code searchFromAD(userType, key, value[, operator])} skips the user type, {@code searchUsersFromAD} starts at 0).
 * Used as a cache key.
 */
@Getter
@ToString
@EqualsAndHashCode
public class JqlSearchParams implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final int USER_TYPE_OFFSET = 1;

    private final String key;
    private final String value;
    private final SearchOperator operator;

    public JqlSearchParams(List<String> args) {
        this(args, USER_TYPE_OFFSET);
    }

    public JqlSearchParams(List<String> args, int offset) {
        this.key = args.get(offset);
        this.value = args.get(offset + 1);
        this.operator = args.size() > offset + 2
                ? SearchOperator.getSearchOperatorByName(args.get(offset + 2))
                : SearchOperator.DEFAULT;
    }
}

package com.raldefen.jira.plugins.admanager.function.jql;

import java.io.Serializable;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A user found by a JQL function search with the ids of the fields whose values matched.
 */
@Data
@AllArgsConstructor
public class JqlUserMatch implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userName;
    private final Set<Integer> matchingFieldsIds;
}

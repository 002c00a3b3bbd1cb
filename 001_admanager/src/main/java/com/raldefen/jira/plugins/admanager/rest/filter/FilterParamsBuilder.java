package com.raldefen.jira.plugins.admanager.rest.filter;

import jakarta.ws.rs.core.MultivaluedMap;

/**
 * Contract for classes that turn a query-parameter map into a typed filter object.
 */
public interface FilterParamsBuilder<T> {

    T build(MultivaluedMap<String, String> queryParameters);

}

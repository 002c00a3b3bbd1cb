/*
 * Turns request query parameters into a typed parameter object. buildParams creates the given
 * builder class by reflection through its public no-argument constructor, then hands it the whole
 * query map taken from UriInfo. The static helpers let builders read one parameter's values,
 * splitting each value on commas so that repeated and comma-joined forms give the same flat list,
 * optionally mapped to another type.
 */
package com.raldefen.jira.plugins.admanager.rest.filter;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

public class FilterParamProvider {

    public <T extends FilterParamsBuilder<T>> T buildParams(UriInfo uriInfo, Class<T> clazz) {
        FilterParamsBuilder<T> builder = instantiateBuilder(clazz);
        return buildParams(builder, uriInfo);
    }

    private <T extends FilterParamsBuilder<T>> FilterParamsBuilder<T> instantiateBuilder(Class<T> clazz) {

        try {
            // Any reflection failure, such as a missing public no-argument constructor, is
            // rethrown unchecked as FilterException.
            return clazz.getConstructor().newInstance();
        } catch (Exception e) {
            throw new FilterException(e);
        }
    }

    private <T extends FilterParamsBuilder<T>> T buildParams(FilterParamsBuilder<T> builder, UriInfo uriInfo) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();

        return builder.build(queryParameters);
    }

    public static List<String> getOrEmpty(String param, MultivaluedMap<String, String> queryParameters) {
        return queryParameters.containsKey(param) ? getValues(param, queryParameters) : Collections.emptyList();
    }

    /**
     * The caller must ensure the key is present; for ?a=1,2&a=3 the result is [1, 2, 3].
     */
    public static List<String> getValues(String param, MultivaluedMap<String, String> queryParameters) {
        return queryParameters.get(param).stream().flatMap(FilterParamProvider::splitMultiValue).toList();
    }

    public static <T> List<T> getOrEmpty(String param, MultivaluedMap<String, String> queryParameters, Function<String, T> mapper) {
        return queryParameters.containsKey(param) ? getValues(param, queryParameters, mapper) : Collections.emptyList();
    }

    public static <T> List<T> getValues(String param, MultivaluedMap<String, String> queryParameters, Function<String, T> mapper) {
        return queryParameters.get(param).stream().flatMap(FilterParamProvider::splitMultiValue).map(mapper).toList();
    }

    private static Stream<String> splitMultiValue(String s) {
        // String.split drops trailing empty strings, so "a,,b," yields [a, "", b].
        return Arrays.stream(s.split(","));
    }

}

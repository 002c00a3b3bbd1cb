/*
 * Builds a user filter from request query parameters, reading four multi-valued criteria:
 * usernames, user keys, configuration ids and configuration names. Each list is looked up under
 * the matching Lombok Fields constant, whose value equals the field name.
 */
package com.raldefen.jira.plugins.admanager.rest.open.dto;

import com.raldefen.jira.plugins.admanager.rest.filter.FilterParamProvider;
import com.raldefen.jira.plugins.admanager.rest.filter.FilterParamsBuilder;

import jakarta.ws.rs.core.MultivaluedMap;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants(innerTypeName = "Fields")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UsersFilter implements FilterParamsBuilder<UsersFilter> {

    private List<String> usernames;
    private List<String> userkeys;
    private List<Integer> configurationIds;
    private List<String> configurationNames;

    @Override
    public UsersFilter build(MultivaluedMap<String, String> queryParameters) {
        return UsersFilter.builder()
                .usernames(FilterParamProvider.getOrEmpty(Fields.usernames, queryParameters))
                .userkeys(FilterParamProvider.getOrEmpty(Fields.userkeys, queryParameters))
                .configurationIds(FilterParamProvider.getOrEmpty(Fields.configurationIds, queryParameters, Integer::parseInt))
                .configurationNames(FilterParamProvider.getOrEmpty(Fields.configurationNames, queryParameters))
                .build();
    }
}

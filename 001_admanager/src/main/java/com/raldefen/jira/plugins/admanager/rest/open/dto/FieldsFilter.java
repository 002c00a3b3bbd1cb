/*
 * Turns request query parameters into a filter holding a list of requested field names, through
 * the FilterParamsBuilder contract.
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
public class FieldsFilter implements FilterParamsBuilder<FieldsFilter> {

  private List<String> fields;

  @Override
  public FieldsFilter build(MultivaluedMap<String, String> queryParameters) {
    // Returns a fresh instance and ignores this one's state; the lookup key is the Lombok constant
    // Fields.fields, whose value is the string "fields".
    return FieldsFilter.builder()
        .fields(FilterParamProvider.getOrEmpty(Fields.fields, queryParameters))
        .build();
  }
}

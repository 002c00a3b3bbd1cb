package com.raldefen.jira.plugins.admanager.function.updatedata.changeproperty.dto;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ChangePropertyDto {

    private final List<CustomField> listForAttributes;
    // one flag per element of listForAttributes: whether it is a single user picker
    private final List<Boolean> isUserPicker;
    private final List<CustomField> userCFList;
    private final String userFrom;
    private final String fieldId;
    private final String attribute;
    private final String attributeValue;
}

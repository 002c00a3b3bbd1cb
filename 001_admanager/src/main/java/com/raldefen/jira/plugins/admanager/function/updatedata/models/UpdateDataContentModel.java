package com.raldefen.jira.plugins.admanager.function.updatedata.models;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Rendered edit form of one action of the "update data in AD" post function.
 */
@Data
@AllArgsConstructor
public class UpdateDataContentModel {

    private final String actionName;
    private final String html;
}

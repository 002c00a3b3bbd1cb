package com.raldefen.jira.plugins.admanager.function.updatedata.main;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;

import lombok.Builder;
import lombok.Data;

/**
 * Velocity parameters of the view screen of the "update data in AD" post function.
 */
@Data
@Builder
public class MainViewDto {

    private final Configuration configuration;
    private final String actionName;
    private final String addCommentResult;
    private final String baseUrl;

    /**
     * @return label of the selected action, empty when none is selected
     */
    public String getActionLabel() {
        return UpdateDataAction.getActionLabel(actionName);
    }
}

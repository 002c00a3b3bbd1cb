package com.raldefen.jira.plugins.admanager.function.updatedata.main;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Velocity parameters of the input and edit screens of the "update data in AD" post function.
 */
@Data
@Builder
public class MainDto {

    private final List<Configuration> connectionList;
    private final Integer connectionId;
    private final String actionName;
    private final String addCommentResult;
    private final String baseUrl;

    /**
     * @return the actions to choose from
     */
    public List<UpdateDataAction> getActions() {
        return UpdateDataAction.getActions();
    }
}

// Stand-in for Atlassian's com.atlassian.servicedesk.api.ServiceDeskManager: only the members the plug-in calls.
package com.atlassian.servicedesk.api;

import com.atlassian.jira.project.Project;

public interface ServiceDeskManager {

    /** @throws ServiceDeskServiceException when the project is not a service desk */
    ServiceDesk getServiceDeskForProject(Project project) throws ServiceDeskServiceException;
}

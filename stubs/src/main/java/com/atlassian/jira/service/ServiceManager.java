// Stand-in for Jira's API type com.atlassian.jira.service.ServiceManager: only the members the plug-in calls.
package com.atlassian.jira.service;

/** Jira's (legacy) periodic services. */
public interface ServiceManager {

    /** @return the service with this name, or {@code null} if there is none */
    JiraServiceContainer getServiceWithName(String name) throws Exception;

    void removeServiceByName(String name) throws Exception;
}

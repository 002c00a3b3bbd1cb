// Stand-in for Jira's API type com.atlassian.jira.component.ComponentAccessor: only the members the plug-in calls.
package com.atlassian.jira.component;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.PluginAccessor;

import java.util.Optional;

/**
 * Static access to the host's components. The host sets the registry once at start with
 * {@link #initialiseWorker(Worker)}; every method answers from it.
 */
public final class ComponentAccessor {

    /** The host's registry of components. */
    public interface Worker {

        /** @return the component of this type, or {@code null} if the host has none */
        <T> T getComponent(Class<T> componentClass);
    }

    private static volatile Worker worker;

    private ComponentAccessor() {
    }

    /** Sets (or, with {@code null}, clears) the registry that answers all calls. */
    public static void initialiseWorker(Worker componentAccessorWorker) {
        worker = componentAccessorWorker;
    }

    /** @return the component of this type, or {@code null} if there is none */
    public static <T> T getComponent(Class<T> componentClass) {
        return getWorker().getComponent(componentClass);
    }

    /** @return the component of this type, or {@code null} if there is none */
    public static <T> T getComponentOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    /** @return the service of this type offered by the host or a plug-in, or {@code null} if there is none */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> componentClass) {
        return getComponent(componentClass);
    }

    /** @return the service of this type offered by the host or a plug-in, if there is one */
    public static <T> Optional<T> getOSGiComponentInstanceOfTypeSafely(Class<T> componentClass) {
        return Optional.ofNullable(getComponent(componentClass));
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static CustomFieldManager getCustomFieldManager() {
        return getComponent(CustomFieldManager.class);
    }

    public static GlobalPermissionManager getGlobalPermissionManager() {
        return getComponent(GlobalPermissionManager.class);
    }

    public static GroupManager getGroupManager() {
        return getComponent(GroupManager.class);
    }

    public static IssueManager getIssueManager() {
        return getComponent(IssueManager.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static OptionsManager getOptionsManager() {
        return getComponent(OptionsManager.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static ProjectManager getProjectManager() {
        return getComponent(ProjectManager.class);
    }

    public static UserManager getUserManager() {
        return getComponent(UserManager.class);
    }

    public static VersionManager getVersionManager() {
        return getComponent(VersionManager.class);
    }

    private static Worker getWorker() {
        Worker current = worker;
        if (current == null) {
            throw new IllegalStateException("ComponentAccessor has not been initialised: the host sets it at start");
        }
        return current;
    }
}

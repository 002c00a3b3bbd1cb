/*
 * Holds the Spring application context in a static field and exposes static getters that resolve
 * the plugin's repositories, services and license manager from it, so code that is not injected
 * can still reach those beans. Spring calls setApplicationContext when it creates this component,
 * and that call stores the context. Every getter except getSearchService then delegates to
 * getBean. A call made before Spring has stored the context finds the field unset and fails with a
 * NullPointerException inside getBean.
 */
package com.raldefen.jira.plugins.admanager.utils;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.EncryptionManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository.GroupFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.GroupRepository;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.UserAttributeService;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.UserRepository;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.service.VisibilityService;
import com.raldefen.jira.plugins.admanager.settings.persistence.SettingsRepository;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Keeps the Spring application context in a static field so that beans
 * can be looked up from code that is not itself injected.
 */
@Component
public class ApplicationContextUtils implements ApplicationContextAware {

    /**
     * Shared by the component instance and all static callers; if Spring calls
     * setApplicationContext again, the last context passed in replaces the earlier one.
     */
    private static ApplicationContext applicationContext;

    /**
     * Unlike the other getters, this one resolves the service through Jira's OSGi component lookup
     * instead of the Spring context, so it works whether or not setApplicationContext has run.
     */
    public static SearchService getSearchService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(SearchService.class);
    }

    public static PluginLicenseManager getPluginLicenseManager() {
        return getBean(PluginLicenseManager.class);
    }

    public static ConfigurationRepository getConfigurationRepository() {
        return getBean(ConfigurationRepository.class);
    }

    public static UserFieldRepository getUserFieldRepository() {
        return getBean(UserFieldRepository.class);
    }

    public static UserRepository getUserRepository() {
        return getBean(UserRepository.class);
    }

    public static UserAttributeRepository getUserAttributeRepository() {
        return getBean(UserAttributeRepository.class);
    }

    public static UserAttributeService getUserAttributeService() {
        return getBean(UserAttributeService.class);
    }

    public static VisibilityService getVisibilityService() {
        return getBean(VisibilityService.class);
    }

    public static GroupFieldRepository getGroupFieldRepository() {
        return getBean(GroupFieldRepository.class);
    }

    public static GroupRepository getGroupRepository() {
        return getBean(GroupRepository.class);
    }

    public static EncryptionManager getEncryptionManager() {
        return getBean(EncryptionManager.class);
    }

    public static SettingsRepository getSettingsRepository() {
        return getBean(SettingsRepository.class);
    }


    /**
     * Looks the bean up by type, so Spring throws if the context holds no bean of that type or
     * more than one.
     */
    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean (clazz);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        setStaticApplicationContext(applicationContext);
    }

    private static void setStaticApplicationContext(ApplicationContext applicationContext) {
        ApplicationContextUtils.applicationContext = applicationContext;
    }
}

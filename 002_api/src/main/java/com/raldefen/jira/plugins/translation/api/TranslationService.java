package com.raldefen.jira.plugins.translation.api;

import java.util.List;

/**
 * Contract for looking up translations by key, either globally or scoped to a given project key.
 */
public interface TranslationService {
    /**
     * Returns a list containing the translations for the input of keys.
     *
     * @param keys List with keys pointing to the translations.
     * @return List with translations.
     */
    List<String> getGlobalTranslations(List<String> keys);
    
    List<String> getProjectTranslations(String projectKey, List<String> keys);

    String getGlobalTranslation(String key);
    
    String getProjectTranslation(String projectKey, String key);

    boolean isLicenseValid();
}

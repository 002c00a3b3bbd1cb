/*
 * Rebuilds the older integration settings from flat Jira application properties and per-user
 * property sets. Every key is a fixed prefix plus a configuration name, and for fields also a
 * field name, so the names list from getConfigurationNames decides what getADConfigurationList can
 * find. Records are built anew on each call, and the two injected Jira managers are the only
 * state. Missing or empty data comes back as null rather than an empty list or map, except in
 * getLastSynch, which falls back to a fixed text.
 */
package com.raldefen.jira.plugins.admanager.upgrade.task.old.service;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.upgrade.task.old.dao.AdConfiguration;
import com.raldefen.jira.plugins.admanager.upgrade.task.old.dao.AdField;
import com.raldefen.jira.plugins.admanager.upgrade.task.old.dao.UserAttributes;
import com.opensymphony.module.propertyset.PropertySet;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@Deprecated
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class ADIntegrationDAOServiceImpl implements ADIntegrationDAOService {
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final UserPropertyManager userPropertyManager;

    @Override
    public List<String> getConfigurationNames() {
        // Configuration names are stored as one string split on three commas, so "a,,,b" yields
        // [a, b]; a null or empty property gives null, not an empty list.
        String confNames = applicationProperties.getString("ad_conf_names");
        if (confNames != null && confNames.length() > 0) {
            String[] confNameList = confNames.split(",,,");
            // Copied into an ArrayList so callers can add or remove entries, which the fixed-size
            // Arrays.asList view would refuse.
            return new ArrayList<>(Arrays.asList(confNameList));
        }
        return null;
    }

    // Reads one configuration's settings from properties suffixed with its name. URL, user DN,
    // base DN, profile title and sync login must all be non-empty, or the result is null.
    // Password, cron expression and follow-referrals may be missing and are passed on as null. A
    // null or empty name also gives null.
    private AdConfiguration getADConfigurationByName(String name) {
        if (name != null && name.length() > 0) {
            String url = applicationProperties.getString("ad_conf_url_" + name);
            String userDn = applicationProperties.getString("ad_conf_user_dn_" + name);
            String password = applicationProperties.getString("ad_conf_password_" + name);
            // The base DN alone is read with getText rather than getString, so it must be stored
            // as a text property.
            String baseDn = applicationProperties.getText("ad_conf_base_dn_" + name);
            String profileTitle = applicationProperties.getString("ad_conf_profile_title_" + name);
            String cronExpression = applicationProperties.getString("ad_conf_cron_expression_" + name);
            String userSynchLogin = applicationProperties.getString("ad_conf_synch_user_login_" + name);
            String followReferrals = applicationProperties.getString("ad_conf_follow_referrals_" + name);
            if (url != null && url.length() > 0 && userDn != null && userDn.length() > 0 && baseDn != null && baseDn.length() > 0 && profileTitle != null && profileTitle.length() > 0 && userSynchLogin != null && userSynchLogin.length() > 0) {
                return new AdConfiguration(name, url, userDn, password, baseDn, userSynchLogin, profileTitle, cronExpression, followReferrals);
            }
        }
        return null;
    }

    @Override
    public List<AdConfiguration> getADConfigurationList() {
        // Names with incomplete settings are skipped; if none remain, or no names are stored, the
        // result is null instead of an empty list.
        List<String> confNameList = getConfigurationNames();
        if (confNameList != null) {
            List<AdConfiguration> adConfList = new ArrayList<>();
            for (String confName : confNameList) {
                AdConfiguration conf = getADConfigurationByName(confName);
                if (conf != null) {
                    adConfList.add(conf);
                }
            }
            return adConfList.size() > 0 ? adConfList : null;
        }
        return null;
    }

    @Override
    public List<AdField> getADFieldListbyConfName(String confName) {
        // Field names are one comma-separated text property, and each name keys seven more
        // properties of the form prefix + confName + "_" + fieldName; for confName "hr" and field
        // "mail" the Jira field comes from ad_conf_jira_field_hr_mail.
        String fields = getFieldsNames(confName);
        if (fields != null && fields.length() != 0) {
            String[] fieldsNameList = fields.split(",");
            List<AdField> fieldsList = new ArrayList<>();
            for (String fieldName : fieldsNameList) {
                // The seven properties are not checked, so any of them may be null in the
                // resulting AdField.
                AdField field = new AdField(
                        applicationProperties.getString("ad_conf_field_name_" + confName + "_" + fieldName),
                        applicationProperties.getString("ad_conf_jira_field_" + confName + "_" + fieldName),
                        applicationProperties.getString("ad_conf_description_" + confName + "_" + fieldName),
                        applicationProperties.getString("ad_conf_reff_to_user_" + confName + "_" + fieldName),
                        applicationProperties.getString("ad_conf_select_cf_id_" + confName + "_" + fieldName),
                        applicationProperties.getString("ad_conf_select_sort_" + confName + "_" + fieldName),
                        applicationProperties.getString("ad_conf_show_on_panel_" + confName + "_" + fieldName)
                );
                fieldsList.add(field);
            }
            // A property holding only commas splits into no names and also gives null.
            return fieldsList.size() > 0 ? fieldsList : null;
        }
        return null;
    }

    private String getFieldsNames(String confName) {
        return applicationProperties.getText("ad_conf_field_" + confName);
    }

    @Override
    public String getLastSynch(String confName) {
        // Returns the stored text unchanged, or the literal "never" when nothing is stored, so
        // this method never returns null.
        String lastSynch = applicationProperties.getString("ad_last_synch_date_" + confName);
        if (lastSynch != null && lastSynch.length() > 0) {
            return lastSynch;
        } else {
            return "never";
        }
    }

    @Override
    public UserAttributes getUserAttributesByLoginAd(String confName, ApplicationUser loginAd, boolean getNull) {
        // Values come from the user's own property set, and only when its user_is_in_ad text
        // property equals "true"; otherwise the result is null.
        PropertySet ps = userPropertyManager.getPropertySet(loginAd);
        if (ps.getText("user_is_in_ad") != null && ps.getText("user_is_in_ad").equals("true")) {
            String fields = getFieldsNames(confName);
            Map<String, String> fieldsMap = new HashMap<>();
            if (fields != null && fields.length() > 0) {
                // Both branches do the same work, reading a single name directly when it has no
                // comma. Each entry maps the Jira field name configured for the AD field to the
                // user's value stored under fieldName + "_" + confName.
                if (fields.contains(",")) {
                    String[] fieldsList = fields.split(",");
                    for (String fieldName : fieldsList) {
                        String attr = ps.getText(fieldName + "_" + confName);
                        // With getNull true, missing or empty values still become map entries;
                        // otherwise only non-empty values are kept.
                        if (getNull || (attr != null && attr.length() > 0)) {
                            fieldsMap.put(applicationProperties.getString("ad_conf_jira_field_" + confName + "_" + fieldName),
                                    ps.getText(fieldName + "_" + confName));
                        }
                    }
                } else {
                    String attr = ps.getText(fields + "_" + confName);
                    if (getNull || (attr != null && attr.length() > 0)) {
                        fieldsMap.put(applicationProperties.getString("ad_conf_jira_field_" + confName + "_" + fields),
                                ps.getText(fields + "_" + confName));
                    }
                }
            }
            // An empty map, which includes the case of no configured field names, gives null;
            // otherwise the record carries the user's key.
            return fieldsMap.size() > 0 ? new UserAttributes(loginAd.getKey(), fieldsMap) : null;
        }
        return null;
    }

    @Override
    public String getServiceName() {
        // An unset or empty service name comes back as null.
        String serviceName = applicationProperties.getString("ad_conf_service_name");
        return serviceName != null && serviceName.length() > 0 ? serviceName : null;
    }
}

/*
 * Holds the plugin's shared constants: its key, a default schedule, configuration parameter names
 * and the issue field names that UserUtils resolves.
 */
package com.raldefen.jira.plugins.admanager.utils;

import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

public class Utils {
    private static final AdLogger log = AdLoggerFactory.getLogger(Utils.class);

    public static final String AD_INTEGRATION_MANAGER_KEY = "com.raldefen.jira.plugins.ad-integration-manager";
    /**
     * Quartz-style expression with seconds first, firing at 00:00:00 every day.
     */
    public static final String DEFAULT_CRON_EXPRESSION = "0 0 0 * * ?";

    public static final String CHANGE_ASSIGNEE_FIELD_ID = "change_assignee_fieldId";
    public static final String USER_FROM = "user_from";
    public static final String EMPTY_MANAGER = "empty_manager";

    public static final String COPY_PROPERTY_FROM_USERS = "copy_property_from_user";
    public static final String COPY_PROPERTY_FIELD_ID = "copy_property_field_id";
    public static final String COPY_PROPERTY_TO_CF = "copy_property_to_cf";
    public static final String OVERWRITE_EXISTING_VALUE = "overwirte_existing_value";

    /**
     * Joins result messages with a full stop, a space and a newline.
     */
    public static final String RESULT_COMMENT_DELIMITER = ". \n";

    /**
     * Used by UserUtils.getAssigneeOrReporter as the field names handed to getUserByField.
     */
    public static final String CONFNAME_REPORTER = "reporter";
    public static final String CONFNAME_ASSIGNEE = "assignee";

    /**
     * The private constructor blocks instantiation, so the class serves only as a holder of static
     * constants.
     */
    private Utils() {}
}

package com.raldefen.jira.plugins.admanager.function.updatedata.utils;

import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Reads the values of a workflow function form. Jira hands the form values over as {@code String[]}
 * (one element per submitted value); plain strings are accepted as well.
 */
@UtilityClass
public class FormParamsUtils {

    private static final AdLogger log = AdLoggerFactory.getLogger(FormParamsUtils.class);

    /**
     * @return the (first) value of the form parameter, or null when the form has no such parameter
     */
    public static String getString(Map<String, Object> formParams, String key) {
        return formParams == null ? null : getValue(key, formParams.get(key));
    }

    /**
     * @return true when the parameter is a checked checkbox or holds a true-like value ("true", "on", "yes")
     */
    public static boolean getBoolean(Map<String, Object> formParams, String key) {
        return BooleanUtils.toBoolean(getString(formParams, key));
    }

    /**
     * @param key   name of the form parameter (for the log only)
     * @param value value of the form parameter: String[], a collection, a String or null
     * @return the first value as a String, or null when there is none
     */
    public static String getValue(String key, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            logIfMultiple(key, values.length);
            return values.length > 0 ? toString(values[0]) : null;
        }
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            logIfMultiple(key, values.size());
            Iterator<?> iterator = values.iterator();
            return iterator.hasNext() ? toString(iterator.next()) : null;
        }
        return value.toString();
    }

    private static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    private static void logIfMultiple(String key, int count) {
        if (count > 1) {
            log.debug("Form parameter {} has {} values, the first one is used.", key, count);
        }
    }
}

// Stand-in for Jira's annotation com.atlassian.jira.security.xsrf.RequiresXsrfCheck: only the members the plug-in calls.
package com.atlassian.jira.security.xsrf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a web action command whose request must carry the session's XSRF token in the {@code atl_token} parameter.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface RequiresXsrfCheck {
}

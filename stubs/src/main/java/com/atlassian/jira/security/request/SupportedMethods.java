// Stand-in for Jira's annotation com.atlassian.jira.security.request.SupportedMethods: only the members the plug-in calls.
package com.atlassian.jira.security.request;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The HTTP methods with which a web action (on the class: all its commands; on a {@code do<Command>} method: that
 * command) may be requested; the host answers other methods with 405.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface SupportedMethods {

    RequestMethod[] value();
}

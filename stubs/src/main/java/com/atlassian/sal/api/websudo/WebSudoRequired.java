// Stand-in for SAL's annotation com.atlassian.sal.api.websudo.WebSudoRequired: only the members the plug-in calls.
package com.atlassian.sal.api.websudo;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an action, REST resource or method that needs a recent password confirmation (secure administrator session). */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface WebSudoRequired {
}

// Stand-in for Atlassian Spring Scanner's annotation com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport: only the members the plug-in calls.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an injection point whose value is a host (or other plug-in's) service rather than a plug-in component. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface ComponentImport {
}

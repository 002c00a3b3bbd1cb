// Stand-in for Atlassian Spring Scanner's annotation com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService: only the members the plug-in calls.
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a component that the plug-in offers to the host and other plug-ins as a service, under the given interfaces
 * (none given: the interfaces the class implements).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExportAsService {

    Class<?>[] value() default {};
}

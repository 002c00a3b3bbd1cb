/*
 * Spring condition that matches only when the Service Desk API class can be loaded; any exception
 * from Class.forName is caught and treated as the API being absent.
 */
package com.raldefen.jira.plugins.admanager.servicedesk;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class HasServiceDeskApiCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        try {
            Class.forName("com.atlassian.servicedesk.api.ServiceDesk");
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}

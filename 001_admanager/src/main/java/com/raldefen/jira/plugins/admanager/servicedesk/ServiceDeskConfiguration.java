/*
 * Spring configuration applied only when HasServiceDeskApiCondition matches, so the
 * OrganizationsFieldValueSetter bean exists only where the Service Desk API is present; its
 * authentication context comes from ComponentAccessor.
 */
package com.raldefen.jira.plugins.admanager.servicedesk;

import com.atlassian.jira.component.ComponentAccessor;
import com.raldefen.jira.plugins.admanager.function.copyproperty.setter.OrganizationsFieldValueSetter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
@Conditional(HasServiceDeskApiCondition.class)
public class ServiceDeskConfiguration {
    @Bean
    public OrganizationsFieldValueSetter organizationsFieldValueSetter() {
        return new OrganizationsFieldValueSetter(ComponentAccessor.getJiraAuthenticationContext());
    }

}

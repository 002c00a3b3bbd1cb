/*
 * Checks a JQL function's search operator string with SearchOperator.isValidOperator and returns a
 * MessageSet that holds one localized error naming the operator when it is rejected, or no
 * messages when it is accepted.
 */
package com.raldefen.jira.plugins.admanager.function.jql.validator;

import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.raldefen.jira.plugins.admanager.function.jql.enums.SearchOperator;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class SearchOperatorValidator {

    @ComponentImport
    private final I18nResolver i18n;

    /**
     * A new MessageSet is built on each call, so callers can merge or inspect the result without
     * sharing state between validations.
     */
    public MessageSet validate(@Nonnull String operator) {
        final MessageSet messageSet = new MessageSetImpl();
        if (!SearchOperator.isValidOperator(operator)) {
            String message = i18n.getText("validation.searchfromad.operator.invalid", operator);
            messageSet.addErrorMessage(message);
        }
        return messageSet;
    }

}

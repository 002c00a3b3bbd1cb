/*
 * Implements the searchUsersFromAD JQL function, which returns the names of users matching the
 * given search parameters as user-typed values. getValues builds JqlSearchParams from the
 * arguments and asks JqlSearchResultService for the filtered names. It then wraps each name in a
 * QueryLiteral, with no issue search involved. validate checks that two or three arguments are
 * given and, when there are three, checks the operator in the last one.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.validator.NumberOfArgumentsValidator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.sal.api.message.I18nResolver;
import com.raldefen.jira.plugins.admanager.analytics.AnalyticsService;
import com.raldefen.jira.plugins.admanager.function.jql.validator.SearchOperatorValidator;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class SearchUsersFromADjqlFunction extends AbstractJqlFunction {
	private static final AdLogger log = AdLoggerFactory.getLogger(SearchUsersFromADjqlFunction.class);
	/**
	 * There is no user-field argument here, so the optional operator is the third argument rather
	 * than the fourth.
	 */
	private static final int MIN_NUMBER_OF_ARGUMENTS = 2;
	private static final int MAX_NUMBER_OF_ARGUMENTS = 3;

	@ComponentImport
	private final I18nResolver i18nResolver;
	private final JqlSearchResultService jqlSearchResultService;
	private final AnalyticsService analyticsService;

	@Inject
	public SearchUsersFromADjqlFunction(I18nResolver i18nResolver, JqlSearchResultService jqlSearchResultService, AnalyticsService analyticsService) {
		this.i18nResolver = i18nResolver;
		this.jqlSearchResultService = jqlSearchResultService;
		this.analyticsService = analyticsService;
	}

	@Nonnull
	@Override
	public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
		log.debug("SearchUsersFromADjqlFunction start ");
		// Sent before the argument check, so calls rejected for a bad count are counted too.
		analyticsService.sendEvent("searchUsersFromAD_jql_function_executed");

		List<String> arguments = operand.getArgs();
		// A wrong count returns no values; validate reports the error.
		if (isNumberOfArgsInvalid(arguments)) {
			return Collections.emptyList();
		}

		JqlSearchParams searchParams = new JqlSearchParams(arguments, 0);

		log.debug("Start to execute SearchUsersFromADjqlFunction with parameters: {}", searchParams);

		List<String> filteredUserNames = jqlSearchResultService.getFilteredUsersNames(searchParams);
		// Names are returned in the service's order, one literal each, and an empty list comes
		// back when none match.
		return usersToQueryLiterals(operand, filteredUserNames);
	}

	// Returns true when the argument count is out of the allowed range.
	private boolean isNumberOfArgsInvalid(List<String> arguments) {
		return arguments.size() < MIN_NUMBER_OF_ARGUMENTS || arguments.size() > MAX_NUMBER_OF_ARGUMENTS;
	}

	private List<QueryLiteral> usersToQueryLiterals(FunctionOperand operand, List<String> usersNames) {
		return usersNames.stream()
				.map(userName -> new QueryLiteral(operand, userName))
				.collect(Collectors.toList());
	}

	@Nonnull
	@Override
	public MessageSet validate(ApplicationUser searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
		MessageSet messageSet = new NumberOfArgumentsValidator(MIN_NUMBER_OF_ARGUMENTS, MAX_NUMBER_OF_ARGUMENTS, getI18n()).validate(operand);
		if (null == messageSet) {
			messageSet = new MessageSetImpl();
		}

		// Index 2 holds the operator only when all three arguments are present; with two, nothing
		// more is checked.
		if (operand.getArgs().size() == MAX_NUMBER_OF_ARGUMENTS) {
			String operator = operand.getArgs().get(MAX_NUMBER_OF_ARGUMENTS - 1);
			messageSet.addMessageSet(new SearchOperatorValidator(i18nResolver).validate(operator));
		}
		return messageSet;
	}

	@Override
	public int getMinimumNumberOfExpectedArguments() {
		return MIN_NUMBER_OF_ARGUMENTS;
	}

	@Nonnull
	@Override
	public String getFunctionName() {
		return "searchUsersFromAD";
	}

	@Nonnull
	@Override
	public JiraDataType getDataType() {
		// The literals are user names, so the function belongs in user clauses.
		return JiraDataTypes.USER;
	}

}

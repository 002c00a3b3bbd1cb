/*
 * Implements the searchFromAD JQL function, which turns a set of matching user names into the ids
 * of issues whose chosen user field holds one of those users. getValues first asks
 * JqlSearchResultService for the names that match the search parameters. It then picks a
 * QueryBuilder from the first argument: a UserType key if one matches, otherwise a user-type
 * custom field found by id or name. The names are searched in chunks, and each chunk becomes its
 * own JQL query run through IssueQueryExecutor as the current user. Every issue id found is
 * wrapped in a QueryLiteral. validate checks the argument count, the first argument and, when
 * present, the fourth-argument operator.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.jql.validator.NumberOfArgumentsValidator;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.sal.api.message.I18nResolver;
import com.raldefen.jira.plugins.admanager.analytics.AnalyticsService;
import com.raldefen.jira.plugins.admanager.function.jql.enums.UserType;
import com.raldefen.jira.plugins.admanager.function.jql.validator.SearchOperatorValidator;
import com.raldefen.jira.plugins.admanager.function.jql.validator.UserTypeFieldValidator;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

public class SearchFromADjqlFunction extends AbstractJqlFunction {
	private static final AdLogger log = AdLoggerFactory.getLogger(SearchFromADjqlFunction.class);
	/**
	 * Three or four arguments are accepted; when a fourth is given it is the search operator that
	 * validate checks.
	 */
	private static final int MIN_NUMBER_OF_ARGUMENTS = 3;
	private static final int MAX_NUMBER_OF_ARGUMENTS = 4;

	@ComponentImport
	private final I18nResolver i18nResolver;
	private final JqlSearchResultService jqlSearchResultService;
	private final AnalyticsService analyticsService;

	@Inject
	public SearchFromADjqlFunction(I18nResolver i18nResolver, JqlSearchResultService jqlSearchResultService, AnalyticsService analyticsService) {
		this.i18nResolver = i18nResolver;
		this.jqlSearchResultService = jqlSearchResultService;
		this.analyticsService = analyticsService;
	}

	@Nonnull
	@Override
	public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
		log.debug("SearchFromADjqlFunction start ");
		// The event is sent before the argument check, so calls rejected for a bad count are
		// counted too.
		analyticsService.sendEvent("searchFromAD_jql_function_executed");

		List<String> arguments = operand.getArgs();
		// A bad count yields no values here; the error itself is reported by validate, not by this
		// method.
		if (isNumberOfArgsInvalid(arguments)) {
			return Collections.emptyList();
		}

		// The first argument selects the user field, either a UserType key or a custom field id or
		// name.
		String user = arguments.get(0);
		JqlSearchParams searchParams = new JqlSearchParams(arguments);

		log.debug("Start to execute SearchFromADjqlFunction with parameters: {},  user: {}", searchParams, user);
		ApplicationUser currentUser = queryCreationContext.getApplicationUser();
		// The measured time covers the user filtering and the issue search, but not the parameter
		// building above.
		long start = System.currentTimeMillis();

		List<String> filteredUserNames = jqlSearchResultService.getFilteredUsersNames(searchParams);
		// When no names match, no query is built or run, and the function yields an empty list.
		List<QueryLiteral> literals = filteredUserNames.isEmpty() ? Collections.emptyList() :
				findIssues(operand, user, currentUser, filteredUserNames);

		log.debug("SearchFromADjqlFunction end {} ms", System.currentTimeMillis() - start);
		return literals;
	}

	// Returns true when the argument count is out of the allowed range.
	private boolean isNumberOfArgsInvalid(List<String> arguments) {
		return arguments.size() < MIN_NUMBER_OF_ARGUMENTS || arguments.size() > MAX_NUMBER_OF_ARGUMENTS;
	}

	/**
	 * Yields an empty list when the first argument names neither a UserType nor a usable custom
	 * field.
	 */
	private List<QueryLiteral> findIssues(FunctionOperand operand, String user, ApplicationUser currentUser, List<String> userNames) {
		return getQueryBuilderForUserType(user)
				.map(b -> searchByUserType(operand, currentUser, userNames, b))
				.orElse(Collections.emptyList());
	}

	/**
	 * A UserType key takes precedence; the custom field lookup runs only when no UserType matches
	 * the argument.
	 */
	private Optional<QueryBuilder> getQueryBuilderForUserType(String user) {
		return UserType.getUserTypeByKey(user)
				.map(QueryBuilderAware::getQueryBuilder)
				.map(Optional::of)
				.orElseGet(() -> getQueryBuilderIfCustomFieldIsValid(user));
	}

	private Optional<QueryBuilder> getQueryBuilderIfCustomFieldIsValid(String user) {
		Optional<CustomField> cf = CustomFieldUtils.getUserTypeCustomFieldByIdOrName(user);
		return cf.map(this::getQueryBuilderForCustomFieldUserPicker);
	}

	private QueryBuilder getQueryBuilderForCustomFieldUserPicker(CustomField cf) {
		// The lambda captures the field, so each chunk's query is limited to that custom field's
		// id and matches any of the chunk's names.
		return (userKeys, b) -> b.customField(cf.getIdAsLong()).inStrings(userKeys).buildQuery();
	}

	private List<QueryLiteral> searchByUserType(FunctionOperand operand, ApplicationUser currentUser, List<String> userNames, QueryBuilder queryBuilder) {
		try {
			List<Long> issues = doSearchForUsers(currentUser, userNames, queryBuilder);
			return issuesToQueryLiterals(operand, issues);
		} catch (IssueQueryExecutor.QueryExecutionException e) {
			log.error("Exception in SearchFromADjqlFunction ", e);
			return Collections.emptyList();
		}
	}

	// User names are searched in chunks of 999 per query.
	private List<Long> doSearchForUsers(ApplicationUser currentUser, List<String> userNames, QueryBuilder queryBuilder) throws IssueQueryExecutor.QueryExecutionException {
		// ListUtils.partition cuts the list into consecutive sublists. For example, 2500 names
		// give chunks of 999, 999 and 502, so three queries run. Their ids are joined in chunk
		// order and not deduplicated.
		return ListUtils.partition(userNames, 999).stream()
				.map(part -> {
					// A fresh clause builder per chunk keeps one chunk's clauses out of the next
					// chunk's query.
					JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder();
					Query query = queryBuilder.build(part, builder);
					log.debug(" starting ExecuteIssueQueryPaged");
					return IssueQueryExecutor.doSearch(currentUser, query);
				})
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
	}

	private List<QueryLiteral> issuesToQueryLiterals(FunctionOperand operand, List<Long> issues) {
		// Each id maps to exactly one literal, and the search order is kept.
		return issues.stream()
				.map(issueId -> new QueryLiteral(operand, issueId))
				.collect(Collectors.toList());
	}

	@Nonnull
	@Override
	public MessageSet validate(ApplicationUser searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
		MessageSet messageSet = new NumberOfArgumentsValidator(MIN_NUMBER_OF_ARGUMENTS, MAX_NUMBER_OF_ARGUMENTS, getI18n()).validate(operand);
		// The count validator's result is null-guarded so the later messages always have a set to
		// be added to.
		if (null == messageSet) {
			messageSet = new MessageSetImpl();
		}
		// The first argument is validated whatever the argument count.
		messageSet.addMessageSet(new UserTypeFieldValidator(i18nResolver).validate(operand));

		// The operator is checked only when the optional fourth argument is present, and it is
		// read from index 3.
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
		return "searchFromAD";
	}

	@Nonnull
	@Override
	public JiraDataType getDataType() {
		// Declares the literals to be issue ids, so the function fits issue clauses.
		return JiraDataTypes.ISSUE;
	}

}

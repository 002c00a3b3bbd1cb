/*
 * REST endpoint, bound to the global-admin access filter, that previews how an attribute-based
 * user search translates into a Jira issue query. It loads stored user attributes by value and
 * field name and turns them into Jira usernames. From those names it builds an IN clause on
 * reporter, assignee or a numeric custom field, then runs the clause to count issues. The
 * attribute and user counts, the query text and any error go back in one JSON body with status
 * 200, even when the search fails.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.ConditionBuilder;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.UserRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.function.jql.dto.JqlTestSearchResultDto;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.rest.auth.annotation.AuthorizeGlobalAdminAccessFilterBinding;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Path("/jql")
@AuthorizeGlobalAdminAccessFilterBinding
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class JqlResource {
    private static final AdLogger log = AdLoggerFactory.getLogger(JqlResource.class);

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final SearchService searchService;

    private final UserAttributeRepository userAttributeRepository;
    private final UserRepository userRepository;

    @POST
    @Path("test")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response testJQL(@QueryParam("object") String object, @QueryParam("field") String field, @QueryParam("value") String value) {
        List<UserAttribute> userAttrs = userAttributeRepository.findAllByValueLikeAndNameInJiraIgnoreCase(value, field);
        // Several attributes can belong to the same user, so this set can be smaller than
        // userAttrs. For example, three matching attributes on two users give userAttrsCount 3 and
        // userNamesCount 2.
        Set<String> userNames = getUserNamesFromAttrs(userAttrs);
        JqlTestSearchResultDto result = JqlTestSearchResultDto.builder()
                .userAttrsCount(userAttrs.size())
                .userNamesCount(userNames.size())
                .build();
        // With no users there is nothing to put in an IN clause, so the response holds only the
        // two counts.
        if (!userNames.isEmpty()) {
            Query query = getJqlQuery(object, userNames);
            if (query != null) {
                result.setQueryString(query.toString());
                try {
                    // The search runs with the caller's own permissions, so issues they cannot
                    // browse are not counted.
                    ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
                    // A page size of one is enough because only getTotal is read, and it reports
                    // the full match count whatever the page size.
                    PagerFilter<?> pagerFilter = new PagerFilter<>(1);
                    SearchResults<?> searchResults = searchService.search(currentUser, query, pagerFilter);
                    result.setIssuesCount(searchResults.getTotal());
                } catch (SearchException e) {
                    // The failure is reported in the response body, not as an HTTP error status.
                    log.error("Exception:", e);
                    result.setError("Exception:" + e);
                }
            } else {
                // Reached when object is not reporter, assignee, or customfield_ followed only by
                // digits; customfield_abc is one example.
                result.setError(String.format("Unsupported object: '%s'.(not from allowed set [reporter, assignee, customfield_{id}])", object));
            }
        }
        return Response.ok(result).build();
    }

    /**
     * Each attribute is mapped to its owning user id, then to the stored user record, then by user
     * key to the Jira account, and finally to its username. Attributes whose user record or Jira
     * account is missing are dropped, and the Set removes duplicate usernames.
     */
    private Set<String> getUserNamesFromAttrs(List<UserAttribute> userAttrs) {
        return userAttrs.stream().map(UserAttribute::getUserId)
                .map(userRepository::getUser)
                .filter(Optional::isPresent).map(Optional::get)
                .map(User::getUserKey)
                .map(userManager::getUserByKey)
                .filter(Objects::nonNull)
                .map(ApplicationUser::getUsername)
                .collect(Collectors.toSet());
    }


    /**
     * Reporter and assignee are compared ignoring case, but the customfield_ prefix must be
     * lowercase. For example, customfield_10010 gives a clause on custom field 10010, while
     * customfield_ with no digits, or CustomField_1, gives null.
     */
    private Query getJqlQuery(String object, Set<String> userNames) {
        JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder();
        ConditionBuilder conditionBuilder = null;

        if (object.equalsIgnoreCase("reporter")) {
            conditionBuilder = builder.reporter();
        } else if (object.equalsIgnoreCase("assignee")) {
            conditionBuilder = builder.assignee();
        } else if (object.startsWith("customfield_")) {
            String fieldIdString = StringUtils.substringAfter(object, "customfield_");
            // isNumeric is false for an empty string and for a sign, so customfield_ and
            // customfield_-1 both leave conditionBuilder null.
            if (StringUtils.isNumeric(fieldIdString)) {
                long fieldId = Long.parseLong(fieldIdString);
                conditionBuilder = builder.customField(fieldId);
            }
        }

        // All usernames go into a single IN clause, for example reporter in (user1, user2).
        return conditionBuilder != null ? conditionBuilder.inStrings(userNames).buildQuery()
                : null;

    }


}

// Stand-in for Jira's search REST GET /rest/api/2/search?jql=: the keys of the issues the logged-in user finds.
package standin.web;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import standin.data.Search;

/**
 * As Jira's: the JQL is parsed and validated (the JQL functions' {@code validate}); a syntax or validation error is
 * answered 400 {@code {"errorMessages":[...]}}, else 200 {@code {"issues":[{"key":...}],"total":n}}.
 */
public final class SearchServlet extends HttpServlet {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Search search;
    private final JiraAuthenticationContext authenticationContext;

    public SearchServlet(Search search, JiraAuthenticationContext authenticationContext) {
        this.search = search;
        this.authenticationContext = authenticationContext;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        Object body;
        try {
            Query query = search.parseJql(request.getParameter("jql"));
            MessageSet messages = search.validate(authenticationContext.getLoggedInUser(), query);
            if (messages.hasAnyErrors()) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                body = Map.of("errorMessages", List.copyOf(messages.getErrorMessages()));
            } else {
                // Every match is fetched with no paging, whereas Jira's REST search pages its
                // results through startAt and maxResults and reports both in the answer.
                SearchResults<Issue> results = search.search(authenticationContext.getLoggedInUser(), query,
                        PagerFilter.getUnlimitedFilter());
                // Each issue carries only its key here, while Jira's search answer also gives each
                // issue's id, self link and fields.
                body = Map.of("issues", results.getResults().stream().map(issue -> Map.of("key", issue.getKey())).toList(),
                        "total", results.getTotal());
            }
        } catch (SearchException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            body = Map.of("errorMessages", List.of(e.getMessage()));
        }
        JSON.writeValue(response.getWriter(), body);
    }
}

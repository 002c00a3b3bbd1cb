// Stand-in for Jira's issue search: SearchService (evaluates a query's clause tree against the in-memory issues, JQL
// functions included) and SearchRequestManager (saved filters), plus a parser for the JQL subset the clauses cover.
package standin.data;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A terminal clause matches an issue when one of its values matches one of the issue's values for the field ("="
 * and "in"), or when the issue has none ("is EMPTY", "= EMPTY"); values match ignoring case. The fields: project (id,
 * key, name), issuetype, status, summary, reporter / assignee (user name or key), fixVersion, component, labels,
 * issue / issuekey / key / id, filter (a saved filter's id or name: the filter's own query), and custom fields as
 * {@code cf[id]}, {@code customfield_id} or by name (users, options, groups and organizations by their names or ids,
 * other values by their text). A function operand is resolved once per search through the registered JqlFunction.
 * A search finds only issues the searcher may browse, by id, paged with the PagerFilter.
 */
public final class Search implements SearchService, SearchRequestManager {

    private static final Pattern CF_CLAUSE = Pattern.compile("(?i)(?:cf\\[(\\d+)]|customfield_(\\d+))");

    private final Map<String, JqlFunction> functions = new ConcurrentHashMap<>();
    private final Map<Long, FilterImpl> filters = new ConcurrentSkipListMap<>();
    private final Issues issues;
    private final Fields fields;
    private final Users users;

    Search(Issues issues, Fields fields, Users users) {
        this.issues = issues;
        this.fields = fields;
        this.users = users;
    }

    // ---- host calls ----

    /** Makes a JQL function (a {@code <jql-function>} module) known by its name (ignoring case). */
    public void registerJqlFunction(String name, JqlFunction function) {
        functions.put(name.toLowerCase(Locale.ROOT), function);
    }

    /** Adds a saved filter with its JQL, visible to its owner and to the members of the groups. */
    public FilterImpl addFilter(long id, String name, String ownerName, String jql, Collection<String> sharedWithGroups)
            throws SearchException {
        FilterImpl filter = new FilterImpl(id, name, ownerName, parseJql(jql), List.copyOf(sharedWithGroups));
        filters.put(id, filter);
        return filter;
    }

    /** Parses and runs the JQL for the user. */
    public SearchResults<Issue> search(ApplicationUser searcher, String jql, PagerFilter<?> pager) throws SearchException {
        return search(searcher, parseJql(jql), pager);
    }

    /**
     * As Jira's query validation: the fields must exist, the functions must be known and their {@code validate}
     * must accept the arguments.
     */
    public MessageSet validate(ApplicationUser searcher, Query query) {
        MessageSet messages = new MessageSetImpl();
        if (query != null && query.getWhereClause() != null) {
            validate(searcher, query.getWhereClause(), messages);
        }
        return messages;
    }

    private void validate(ApplicationUser searcher, Clause clause, MessageSet messages) {
        if (!(clause instanceof TerminalClause terminal)) {
            clause.getClauses().forEach(sub -> validate(searcher, sub, messages));
            return;
        }
        // Unlike Jira's query validation, which also rejects an operator the field does not
        // support (such as = on a text field like summary), this stub checks only that the field
        // exists, that saved filters are visible and that the functions are known.
        if (!isField(terminal.getName())) {
            messages.addErrorMessage(unknownField(terminal.getName()));
        }
        List<Operand> operands = terminal.getOperand() instanceof MultiValueOperand multi ? multi.getValues()
                : List.of(terminal.getOperand());
        for (Operand operand : operands) {
            if (isFilter(terminal) && operand instanceof SingleValueOperand single) {
                String value = single.getLongValue() != null ? single.getLongValue().toString() : single.getStringValue();
                if (visibleFilter(searcher, value).isEmpty()) {
                    messages.addErrorMessage("A value with ID '" + value + "' does not exist for the field 'filter'.");
                }
            }
            if (operand instanceof FunctionOperand function) {
                JqlFunction jqlFunction = functions.get(function.getName().toLowerCase(Locale.ROOT));
                if (jqlFunction == null) {
                    messages.addErrorMessage(unknownFunction(function));
                } else {
                    messages.addMessageSet(jqlFunction.validate(searcher, function, terminal));
                }
            }
        }
    }

    private static boolean isFilter(TerminalClause terminal) {
        return terminal.getName().equalsIgnoreCase("filter") || terminal.getName().equalsIgnoreCase("savedFilter");
    }

    private Optional<FilterImpl> visibleFilter(ApplicationUser searcher, String idOrName) {
        return filters.values().stream()
                .filter(f -> f.getId().toString().equals(idOrName) || f.getName().equalsIgnoreCase(idOrName))
                .filter(f -> f.isVisibleTo(searcher)).findFirst();
    }

    // ---- SearchService ----

    @Override
    public SearchResults<Issue> search(ApplicationUser searcher, Query query, PagerFilter<?> pager) throws SearchException {
        Clause where = query == null ? null : query.getWhereClause();
        Evaluation evaluation = new Evaluation(searcher);
        List<Issue> found = new ArrayList<>();
        for (Issues.IssueImpl issue : issues.getIssues()) {
            if (issues.canBrowse(searcher, issue) && (where == null || evaluation.matches(where, issue))) {
                found.add(issue);
            }
        }
        int start = Math.min(Math.max(0, pager.getStart()), found.size());
        int end = (int) Math.min((long) start + Math.max(0, pager.getMax()), found.size());
        return new SearchResults<>(found.subList(start, end), found.size());
    }

    // ---- SearchRequestManager ----

    @Override
    public SearchRequest getSearchRequestById(ApplicationUser user, Long id) {
        FilterImpl filter = id == null ? null : filters.get(id);
        return filter != null && filter.isVisibleTo(user) ? filter : null;
    }

    /** The evaluation of one search: the searcher and the values its function calls returned. */
    private final class Evaluation {

        private final ApplicationUser searcher;
        private final Map<TerminalClause, List<QueryLiteral>> literals = new IdentityHashMap<>();
        private final Set<Long> filtersInUse = new HashSet<>();

        Evaluation(ApplicationUser searcher) {
            this.searcher = searcher;
        }

        boolean matches(Clause clause, Issues.IssueImpl issue) throws SearchException {
            if (clause instanceof AndClause) {
                for (Clause sub : clause.getClauses()) {
                    if (!matches(sub, issue)) {
                        return false;
                    }
                }
                return true;
            }
            // Jira also evaluates OR and NOT clauses. In this stub any clause other than AND and a
            // terminal clause throws, including one built in code rather than parsed.
            if (!(clause instanceof TerminalClause terminal)) {
                throw new SearchException("Unsupported clause: " + clause);
            }
            List<QueryLiteral> values = literals(terminal);
            if (terminal.getOperator() == Operator.IS && values.stream().anyMatch(value -> !value.isEmpty())) {
                throw new SearchException("The operator 'is' only supports EMPTY: " + terminal);
            }
            if (isFilter(terminal)) {
                return matchesFilter(values, issue);
            }
            // Unlike Jira, the operator is consulted only to check IS. A clause built in code with
            // any other operator, such as !=, not in, is not or ~, matches as = or in would.
            List<Set<String>> issueValues = fieldValues(terminal.getName(), issue);
            for (QueryLiteral value : values) {
                if (value.isEmpty() ? issueValues.isEmpty()
                        : issueValues.stream().anyMatch(ids -> ids.contains(value.asString().toLowerCase(Locale.ROOT)))) {
                    return true;
                }
            }
            return false;
        }

        private boolean matchesFilter(List<QueryLiteral> values, Issues.IssueImpl issue) throws SearchException {
            for (QueryLiteral value : values) {
                // as in Jira, a search (unlike the query's validation) finds nothing through a filter the searcher cannot see
                FilterImpl filter = visibleFilter(searcher, value.asString()).orElse(null);
                if (filter == null) {
                    continue;
                }
                if (!filtersInUse.add(filter.getId())) {
                    throw new SearchException("The saved filter '" + filter.getName() + "' refers to itself");
                }
                try {
                    Clause where = filter.getQuery().getWhereClause();
                    if (where == null || matches(where, issue)) {
                        return true;
                    }
                } finally {
                    filtersInUse.remove(filter.getId());
                }
            }
            return false;
        }

        private List<QueryLiteral> literals(TerminalClause clause) throws SearchException {
            List<QueryLiteral> values = literals.get(clause);
            if (values == null) {
                values = new ArrayList<>();
                addLiterals(clause, clause.getOperand(), values);
                literals.put(clause, values);
            }
            return values;
        }

        private void addLiterals(TerminalClause clause, Operand operand, List<QueryLiteral> values) throws SearchException {
            if (operand instanceof SingleValueOperand single) {
                values.add(single.getLongValue() != null ? new QueryLiteral(single, single.getLongValue())
                        : new QueryLiteral(single, single.getStringValue()));
            } else if (operand instanceof EmptyOperand) {
                values.add(new QueryLiteral(operand, (String) null));
            } else if (operand instanceof MultiValueOperand multi) {
                for (Operand value : multi.getValues()) {
                    addLiterals(clause, value, values);
                }
            } else if (operand instanceof FunctionOperand function) {
                JqlFunction jqlFunction = functions.get(function.getName().toLowerCase(Locale.ROOT));
                if (jqlFunction == null) {
                    throw new SearchException(unknownFunction(function));
                }
                List<QueryLiteral> result = jqlFunction.getValues(() -> searcher, function, clause);
                if (result != null) {
                    values.addAll(result);
                }
            } else {
                throw new SearchException("Unsupported operand: " + operand);
            }
        }
    }

    private boolean isField(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "project", "issuetype", "type", "status", "summary", "reporter", "assignee", "fixversion", "component",
                    "labels", "issue", "issuekey", "key", "id", "filter", "savedfilter" -> true;
            default -> customField(name) != null;
        };
    }

    /** The issue's values of the field, each as the set of its lower-case identifiers (id, key, name...). */
    private List<Set<String>> fieldValues(String name, Issues.IssueImpl issue) throws SearchException {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "project" -> List.of(ids(issue.getProjectId(), issue.getProjectObject().getKey(), issue.getProjectObject().getName()));
            case "issuetype", "type" -> List.of(ids(issue.getIssueType().id(), issue.getIssueType().getName()));
            case "status" -> issue.getStatus() == null ? List.of() : List.of(ids(issue.getStatus()));
            // Jira rejects = on summary and searches that text field only with ~ and !~. Here =
            // and in compare the whole summary, ignoring case.
            case "summary" -> issue.getSummary() == null ? List.of() : List.of(ids(issue.getSummary()));
            case "reporter" -> identifiers(issue.getReporter());
            case "assignee" -> identifiers(issue.getAssignee());
            case "fixversion" -> issue.getFixVersions().stream().map(v -> ids(v.id(), v.getName())).toList();
            case "component" -> issue.getComponents().stream().map(c -> ids(c.id(), c.getName())).toList();
            case "labels" -> issue.getLabels().stream().map(label -> ids(label)).toList();
            case "issue", "issuekey", "key", "id" -> List.of(ids(issue.getId(), issue.getKey()));
            default -> {
                CustomField field = customField(name);
                if (field == null) {
                    throw new SearchException(unknownField(name));
                }
                yield identifiers(issue.getCustomFieldValue(field));
            }
        };
    }

    /** The identifiers of each element of a value (see {@link Fields#elements}). */
    private static List<Set<String>> identifiers(Object value) {
        return Fields.elements(value).stream().map(Search::identifiersOf).toList();
    }

    private static Set<String> identifiersOf(Object value) {
        if (value instanceof ApplicationUser user) {
            return ids(user.getName(), user.getKey());
        }
        if (value instanceof Option option) {
            return ids(option.getOptionId(), option.getValue());
        }
        if (value instanceof Group group) {
            return ids(group.getName());
        }
        if (value instanceof ServiceDesks.OrganizationImpl organization) {
            return ids(organization.id(), organization.getName());
        }
        if (value instanceof CustomerOrganization organization) {
            return ids(organization.getName());
        }
        return ids(value);
    }

    private static Set<String> ids(Object... values) {
        Set<String> ids = new LinkedHashSet<>();
        for (Object value : values) {
            if (value != null) {
                ids.add(value.toString().toLowerCase(Locale.ROOT));
            }
        }
        return ids;
    }

    private CustomField customField(String name) {
        Matcher matcher = CF_CLAUSE.matcher(name);
        if (matcher.matches()) {
            return fields.getCustomFieldObject(Long.valueOf(matcher.group(1) != null ? matcher.group(1) : matcher.group(2)));
        }
        return fields.getCustomFieldObjectsByName(name).stream().findFirst()
                .or(() -> fields.getCustomFieldObjects().stream().filter(f -> f.getName().equalsIgnoreCase(name)).findFirst())
                .orElse(null);
    }

    private static String unknownField(String name) {
        return "Field '" + name + "' does not exist or you do not have permission to view it.";
    }

    private static String unknownFunction(FunctionOperand function) {
        return "Unable to find JQL function '" + function.getDisplayString() + "'.";
    }

    // ---- JQL ----

    /**
     * Parses JQL of terminal clauses joined by AND ({@code field = value}, {@code field in (v1, v2)},
     * {@code field in fn("a", "b")}, {@code field is EMPTY}); values are quoted strings, numbers, words, EMPTY / NULL or
     * function calls; a trailing ORDER BY is ignored (results come by issue id).
     */
    public Query parseJql(String jql) throws SearchException {
        return new QueryImpl(new JqlParser(jql == null ? "" : jql).parse(), jql);
    }

    private record Token(String text, boolean quoted) {

        boolean is(String word) {
            return !quoted && text.equalsIgnoreCase(word);
        }
    }

    private static final class JqlParser {

        private final String jql;
        private final List<Token> tokens = new ArrayList<>();
        private int position;

        JqlParser(String jql) throws SearchException {
            this.jql = jql;
            int i = 0;
            while (i < jql.length()) {
                char c = jql.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '"' || c == '\'') {
                    StringBuilder text = new StringBuilder();
                    int j = i + 1;
                    while (j < jql.length() && jql.charAt(j) != c) {
                        if (jql.charAt(j) == '\\' && j + 1 < jql.length()) {
                            j++;
                        }
                        text.append(jql.charAt(j++));
                    }
                    if (j >= jql.length()) {
                        throw error("unterminated string");
                    }
                    tokens.add(new Token(text.toString(), true));
                    i = j + 1;
                } else if ("(),=".indexOf(c) >= 0) {
                    tokens.add(new Token(String.valueOf(c), false));
                    i++;
                } else {
                    int j = i;
                    while (j < jql.length() && !Character.isWhitespace(jql.charAt(j)) && "(),=\"'".indexOf(jql.charAt(j)) < 0) {
                        j++;
                    }
                    tokens.add(new Token(jql.substring(i, j), false));
                    i = j;
                }
            }
        }

        Clause parse() throws SearchException {
            List<Clause> clauses = new ArrayList<>();
            while (position < tokens.size() && !tokens.get(position).is("order")) {
                if (!clauses.isEmpty() && !next().is("and")) {
                    throw error("expected AND");
                }
                clauses.add(clause());
            }
            if (position < tokens.size()) {
                next();
                if (!next().is("by")) {
                    throw error("expected ORDER BY");
                }
            }
            return clauses.isEmpty() ? null : clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
        }

        private Clause clause() throws SearchException {
            String field = next().text();
            Token operator = next();
            Operator op = operator.is("=") ? Operator.EQUALS : operator.is("in") ? Operator.IN
                    : operator.is("is") ? Operator.IS : null;
            if (op == null) {
                throw error("expected an operator (=, in, is) after " + field);
            }
            return new TerminalClauseImpl(field, op, operand());
        }

        private Operand operand() throws SearchException {
            Token token = next();
            if (token.is("(")) {
                List<Operand> values = new ArrayList<>();
                do {
                    values.add(operand());
                } while (next().is(","));
                expectClosed();
                return new MultiValueOperand(values);
            }
            if (token.is("empty") || token.is("null")) {
                return EmptyOperand.EMPTY;
            }
            if (!token.quoted() && position < tokens.size() && tokens.get(position).is("(")) {
                next();
                List<String> args = new ArrayList<>();
                if (tokens.size() > position && tokens.get(position).is(")")) {
                    next();
                } else {
                    do {
                        args.add(next().text());
                    } while (next().is(","));
                    expectClosed();
                }
                return new FunctionOperand(token.text(), args);
            }
            if (!token.quoted() && token.text().matches("-?\\d{1,18}")) {
                return new SingleValueOperand(Long.valueOf(token.text()));
            }
            return new SingleValueOperand(token.text());
        }

        private void expectClosed() throws SearchException {
            if (!tokens.get(position - 1).is(")")) {
                throw error("expected ')'");
            }
        }

        private Token next() throws SearchException {
            if (position >= tokens.size()) {
                throw error("unexpected end");
            }
            return tokens.get(position++);
        }

        private SearchException error(String problem) {
            return new SearchException("Error in the JQL query (" + problem + "): " + jql);
        }
    }

    /** A saved filter: its query, owner and the groups it is shared with. */
    public final class FilterImpl implements SearchRequest {

        private final Long id;
        private final String name;
        private final String ownerName;
        private final Query query;
        private final List<String> sharedWithGroups;

        private FilterImpl(Long id, String name, String ownerName, Query query, List<String> sharedWithGroups) {
            this.id = id;
            this.name = name;
            this.ownerName = ownerName;
            this.query = query;
            this.sharedWithGroups = sharedWithGroups;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        public String getOwnerName() {
            return ownerName;
        }

        public Query getQuery() {
            return query;
        }

        boolean isVisibleTo(ApplicationUser user) {
            // Jira filters can also be shared globally or with projects, and such filters can be
            // visible to other users or to anonymous users. This stub knows only the owner and
            // group shares, so a null user never sees a filter.
            return user != null && (user.getName().equalsIgnoreCase(ownerName)
                    || sharedWithGroups.stream().anyMatch(group -> users.isUserInGroup(user, group)));
        }
    }
}

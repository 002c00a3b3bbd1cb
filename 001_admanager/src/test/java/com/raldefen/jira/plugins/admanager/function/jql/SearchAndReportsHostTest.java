/*
 * Checks the plug-in's JQL functions searchFromAD and searchUsersFromAD, the JQL test REST
 * resource and the user-attribute statistics gadget against users synchronized once for the whole
 * class. The @BeforeAll setup creates one connection with three text fields and one user field,
 * limits Location to the Managers group and runs the synchronization job at once, so every test
 * reads the same synchronized values. Searches go through Jira's search REST via keys and error,
 * which check the status and, for keys, that the returned issues match the reported total. The
 * gadget tests call validate and generate, then re-run each statistic's own JQL to confirm its
 * count.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

import static com.atlassian.scheduler.JobRunnerResponse.RunOutcome.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.scheduler.config.JobId;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldefen.jira.plugins.admanager.HostTest;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.EncryptionManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.service.VisibilityService;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.data.Issues;

/** The JQL functions, the JQL test and the user statistics gadget data over synchronized seed users. */
class SearchAndReportsHostTest extends HostTest {

    /**
     * One mapper shared by every test to parse response bodies into trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Base path of the gadget resource; validate, generate and userStatisticsConfigOptions are
     * appended to it.
     */
    private static final String GADGET = "/rest/admanager/1.0/gadget/user-attributes-statistics/";

    /**
     * A licensed synchronization of the LDAP stand-in's users with the text fields department, title and l (Department,
     * Title, Location; Location visible to the group Managers only) and the user field manager.
     */
    @BeforeAll
    static void synchronizeSeedUsers() {
        // Every test in this class runs licensed; only this setup sets it, before the connection
        // and the job exist.
        licensed(true);
        // The connection points at the host's LDAP server with its bind DN and base DN, and the
        // password is stored encrypted through the plug-in's EncryptionManager; the cron only sets
        // the schedule, because the job is run directly at the end of this method.
        Configuration configuration = bean(ConfigurationRepository.class).createConfiguration(Configuration.builder()
                .name("AD").url(jira.getLdap().getUrl()).userDn(jira.getLdap().getBindDn())
                .password(bean(EncryptionManager.class).encrypt("svc-secret")).baseDn(jira.getLdap().getBaseDn())
                .userLoginField("sAMAccountName").userFilter("(&(objectCategory=person)(sAMAccountName=*))")
                .deleteForInactivePeriod("-1").cronExpression("0 0 0 * * ?").enabled(true).build());
        // The generated id ties the fields, the Location visibility and the job name to this
        // connection.
        int id = configuration.getId();
        UserFieldRepository fields = bean(UserFieldRepository.class);
        // Each pair is {attribute name in the directory, field name in Jira}; all three are
        // created as TEXT fields.
        for (String[] field : new String[][] {{"department", "Department"}, {"title", "Title"}, {"l", "Location"}}) {
            fields.createField(UserField.builder().configurationId(id).nameInAd(field[0]).nameInJira(field[1])
                    .fieldType(FieldType.TEXT).build());
        }
        // Manager is created as a USER field rather than TEXT, unlike the three above.
        fields.createField(UserField.builder().configurationId(id).nameInAd("manager").nameInJira("Manager")
                .fieldType(FieldType.USER).build());
        // Finds the stored id of Location by its Jira name; get(0) relies on at least one such
        // field, which the loop above just created.
        int location = fields.getFieldsByNameInJira("Location").get(0).getId();
        // Only members of Managers may see Location values, which is why the New York search finds
        // nothing for user but ADM-1 for jsmith.
        bean(VisibilityService.class).saveVisibilityGroups(location, Set.of("Managers"));
        // Registers the periodical job; its id is "Periodical SyncJob for id=" plus the connection
        // id, which is how the next step finds it.
        bean(SynchronizationManager.class).scheduleSynchronizations(configuration);
        // Runs the job synchronously and fails the whole class unless it reports SUCCESS, so every
        // test starts from synchronized data.
        assertEquals(SUCCESS, jira.getPlatform().getScheduler().runNow(JobId.of("Periodical SyncJob for id=" + id)).getRunOutcome());
    }

    /**
     * The first argument may be reporter, the name of a user picker custom field ("Manager user")
     * or its id (customfield_10103), and the function can be combined with other JQL clauses.
     */
    @Test
    void searchFromADFindsTheIssuesOfTheMatchingReportersOrUserFieldValuesTheSearcherMaySee() throws Exception {
        assertEquals(List.of("ADM-1", "ADM-2"), keys("issue in searchFromAD(\"reporter\", \"Department\", \"Sales\")", "user"));
        assertEquals(List.of("ADM-1", "ADM-2", "ADM-4"), keys("issue in searchFromAD(\"Manager user\", \"Title\", \"Manager\")", "user"));
        // Under the extra project and issue type clauses ADM-1 drops out of the three issues found
        // by the same search without them.
        assertEquals(List.of("ADM-2", "ADM-4"), keys("project = ADM AND issuetype = Bug AND issue in searchFromAD(\"customfield_10103\", \"Title\", \"Manager\")", "user"));

        // Location is visible only to Managers, so the same query answers differently for the two
        // searchers.
        String newYork = "issue in searchFromAD(\"reporter\", \"Location\", \"New York\")";
        assertEquals(List.of(), keys(newYork, "user"));
        assertEquals(List.of("ADM-1"), keys(newYork, "jsmith"));
    }

    /**
     * Without a fourth argument "Representative" finds ADM-2, as STARTS_WITH "Sales" does, while
     * ONLY with the same value finds nothing; the default therefore matches part of the value and
     * ONLY needs the whole value.
     */
    @Test
    void searchFromADOperators() throws Exception {
        assertEquals(List.of("ADM-1", "ADM-3"), keys(searchFromAD("Title", "anage", "LIKE"), "admin"));
        assertEquals(List.of("ADM-2"), keys(searchFromAD("Title", "Sales", "STARTS_WITH"), "admin"));
        assertEquals(List.of("ADM-3"), keys(searchFromAD("Department", "IT", "ENDS_WITH"), "admin"));
        assertEquals(List.of("ADM-2"), keys("issue in searchFromAD(\"reporter\", \"Title\", \"Representative\")", "admin"));
        assertEquals(List.of(), keys(searchFromAD("Title", "Representative", "ONLY"), "admin"));
        assertEquals(List.of("ADM-1", "ADM-3"), keys(searchFromAD("Title", "Manager", "ONLY"), "admin"));
        // NOT_EMPTY and EMPTY ignore the value argument, which is passed as an empty string.
        assertEquals(List.of("ADM-1", "ADM-2", "ADM-3"), keys(searchFromAD("Department", "", "NOT_EMPTY"), "admin"));
        assertEquals(List.of("ADM-3"), keys(searchFromAD("Manager", "", "EMPTY"), "admin"));
        // Nickname is not a configured field, yet EMPTY matches all three reporter issues, so an
        // unknown field counts as empty for every reporter.
        assertEquals(List.of("ADM-1", "ADM-2", "ADM-3"), keys(searchFromAD("Nickname", "", "EMPTY"), "admin"));
    }

    @Test
    void invalidFunctionArgumentsAndGadgetPreferencesAnswerTheirMessages() throws Exception {
        // The message texts are compared exactly, so any change in their wording breaks these
        // assertions.
        assertEquals("The search operator \"BAD\" is not valid. Use one of: LIKE, STARTS_WITH, ENDS_WITH, ONLY, NOT_NULL (also NOT_EMPTY or *), EMPTY.",
                error(searchFromAD("Department", "Sales", "BAD")));
        assertEquals("The user field \"creator\" is not valid. Use assignee, reporter, or the id or name of a user picker custom field.",
                error("issue in searchFromAD(\"creator\", \"Department\", \"Sales\")"));
        // This message comes from Jira's own argument-count check, which allows between three and
        // four arguments.
        assertEquals("Function 'searchFromAD' expected between '3' and '4' arguments but received '0'.", error("issue in searchFromAD()"));

        // board-1 is not an accepted project or filter id and creator is not an accepted user
        // source, so validation answers 400.
        HttpResponse<String> invalid = get(GADGET + "validate?viewType=MAP&projectOrFilterId=board-1&userSource=creator", "admin");
        assertEquals(400, invalid.statusCode());
        JsonNode errors = JSON.readTree(invalid.body());
        assertEquals("Payload contains errors.", errors.get("errorMessages").get(0).asText());
        List<String> fields = new ArrayList<>();
        errors.get("errors").forEach(error -> fields.add(error.get("field").asText() + ": " + error.get("error").asText()));
        // The field errors are sorted so the comparison does not depend on the order they come in.
        fields.sort(null);
        assertEquals(List.of("projectOrFilterId: Select filter or project", "type: must not be null",
                "userSource: must match \"^(assignee)|(reporter)|(customfield.*)$\""), fields);
    }

    @Test
    void searchUsersFromADGivesTheUsersWithTheAttribute() throws Exception {
        // searchUsersFromAD yields users, so it is used with assignee in rather than issue in.
        assertEquals(List.of("ADM-2"), keys("assignee in searchUsersFromAD(\"Title\", \"Manager\")", "user"));
        assertEquals(List.of("ADM-4"), keys("assignee in searchUsersFromAD(\"Department\", \"IT\", \"ONLY\")", "user"));
    }

    @Test
    void jqlTestAnswersTheCountsAndTheQuery() throws Exception {
        // The parameters object, field and value match the arguments of searchFromAD("reporter",
        // "Department", "Sales").
        JsonNode result = JSON.readTree(call("POST", "/rest/admanager/1.0/jql/test?object=reporter&field=Department&value=Sales",
                "admin", null).body());
        assertEquals(2, result.get("userAttrsCount").asInt());
        assertEquals(2, result.get("userNamesCount").asInt());
        assertEquals(2, result.get("issuesCount").asInt());
        // Either order of the two reporters is accepted, since the order in the generated query is
        // not fixed.
        assertTrue(Set.of("{reporter in (\"jsmith\", \"adoe\")}", "{reporter in (\"adoe\", \"jsmith\")}").contains(result.get("queryString").asText()),
                result.toString());
        // On success the error property is present but JSON null.
        assertTrue(result.get("error").isNull());
    }

    @Test
    void userStatisticsListsTheOptionsAndCountsTheIssuesPerAttributeValue() throws Exception {
        JsonNode options = JSON.readTree(get(GADGET + "userStatisticsConfigOptions", "admin").body());
        // The options are the two built-in user sources plus the user picker custom field,
        // labelled by its name and valued by its id.
        assertEquals("[{\"label\":\"assignee\",\"value\":\"assignee\"},{\"label\":\"reporter\",\"value\":\"reporter\"},"
                + "{\"label\":\"Manager user\",\"value\":\"customfield_10103\"}]", options.get("userSourceOptions").toString());
        assertEquals(3, options.get("presentationTypeOptions").size());
        // Attribute options come in the order the fields were created, and Location is listed here
        // for admin.
        assertEquals(List.of("Department", "Title", "Location", "Manager"), labels(options.get("attributesOptions")));
        assertEquals(6, options.get("groupByOptions").size());

        String preferences = "viewType=TABLE&projectOrFilterId=project-10000&userSource=reporter&groupBy=ISSUE_TYPE";
        assertEquals(200, get(GADGET + "validate?" + preferences, "admin").statusCode());
        JsonNode statistics = JSON.readTree(get(GADGET + "generate?" + preferences, "admin").body());
        // The filter name is the name of the project the preferences point to.
        assertEquals("AD Demo", statistics.get("filterName").asText());
        JsonNode task = statistics.get("groups").get(0);
        assertEquals("Task", task.get("group").asText());
        // Starts at -1 so the final assertion fails if the Task group has no Sales entry.
        int sales = -1;
        for (JsonNode group : statistics.get("groups")) {
            for (JsonNode value : group.get("attributeStatistics").get("Department")) {
                // Each entry's own JQL, run as admin, must find exactly as many issues as the
                // entry counts.
                List<String> found = keys(value.get("jql").asText(), "admin");
                assertEquals(value.get("count").asInt(), found.size(), value::toString);
                // The identity check works because iterating the groups array yields the same node
                // objects that get(0) returned.
                if (group == task && value.get("attribute").asText().equals("Sales")) {
                    sales = value.get("count").asInt();
                    assertEquals(List.of("ADM-1"), found);
                }
            }
        }
        assertEquals(1, sales, statistics::toString);
    }

    @Test
    void userStatisticsOfAFilterOverTwoProjectsGroupEachNameOnceAndOfAMissingFilterFindNothing() throws Exception {
        // Adds a second project OPS with one Task, a Backend component and version 1.0, plus
        // filter 10010 over both projects.
        Issues issues = jira.getData().getIssues();
        Issues.ProjectImpl ops = issues.addProject(10010, "OPS", "Operations", "admin", "ADM workflow", List.of("jira-users"));
        ops.addIssueType(10011, "Task");
        ops.addComponent(10010, "Backend");
        ops.addVersion(10010, "1.0", true, false);
        issues.createIssue("OPS", "Task", "Operations task", jira.getData().getUsers().getUserByName("admin"));
        jira.getData().getSearch().addFilter(10010, "ADM and OPS", "admin", "project in (ADM, OPS)", List.of("jira-users"));

        String filter = "viewType=TABLE&projectOrFilterId=filter-10010&userSource=reporter&groupBy=";
        // Backend is listed once although OPS adds its own component of that name; a missing
        // filter 99999 finds no issues and leaves only the "No component" group.
        assertEquals(List.of("Backend", "Frontend", "Directory", "No component"), groups(filter + "COMPONENT"));
        assertEquals(List.of("1.0", "2.0", "No version"), groups(filter + "FIX_VERSION"));
        assertEquals(List.of("No component"), groups("viewType=TABLE&projectOrFilterId=filter-99999&userSource=reporter&groupBy=COMPONENT"));
    }

    /** @return the group names of the gadget's statistics for the preferences */
    private static List<String> groups(String preferences) throws Exception {
        // The generate call must answer 200, and the response body is shown when it does not.
        HttpResponse<String> response = get(GADGET + "generate?" + preferences, "admin");
        assertEquals(200, response.statusCode(), response::body);
        List<String> groups = new ArrayList<>();
        JSON.readTree(response.body()).get("groups").forEach(group -> groups.add(group.get("group").asText()));
        return groups;
    }

    private static String searchFromAD(String attribute, String value, String operator) {
        // Always uses reporter as the user source; the three arguments are placed between quotes
        // as given.
        return "issue in searchFromAD(\"reporter\", \"" + attribute + "\", \"" + value + "\", \"" + operator + "\")";
    }

    /** @return the keys Jira's search REST finds for the JQL as the user */
    private static List<String> keys(String jql, String user) throws Exception {
        // Runs as the given user, so visibility rules on fields apply to the result.
        HttpResponse<String> response = get(search(jql), user);
        assertEquals(200, response.statusCode(), response::body);
        JsonNode body = JSON.readTree(response.body());
        List<String> keys = new ArrayList<>();
        body.get("issues").forEach(issue -> keys.add(issue.get("key").asText()));
        // Total must equal the number of issues returned, so a search that answered only one page
        // of results fails here.
        assertEquals(keys.size(), body.get("total").asInt());
        return keys;
    }

    /** @return the only error message of Jira's search REST for the JQL */
    private static String error(String jql) throws Exception {
        HttpResponse<String> response = get(search(jql), "admin");
        // A rejected JQL must answer 400 with exactly one error message.
        assertEquals(400, response.statusCode(), response::body);
        JsonNode messages = JSON.readTree(response.body()).get("errorMessages");
        assertEquals(1, messages.size(), messages::toString);
        return messages.get(0).asText();
    }

    private static String search(String jql) {
        // The JQL holds quotes, spaces and parentheses, so it is URL-encoded as UTF-8 before it
        // goes into the query string.
        return "/rest/api/2/search?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8);
    }

    private static List<String> labels(JsonNode options) {
        List<String> labels = new ArrayList<>();
        options.forEach(option -> labels.add(option.get("label").asText()));
        // An empty option list fails here rather than as a later size mismatch.
        assertFalse(labels.isEmpty());
        return labels;
    }
}

// Stand-in for the content of Jira's database: the seed data (/standin/seed.json) the data services start from.
package standin.data;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

/**
 * The seed as read by Jackson; lists and maps missing in the file are {@code null} (the services treat them as empty).
 * Users, groups and projects are referred to by name / key; custom field values by the plain text of their values
 * (user names, group names, option values, organization names; a cascading value as {@code [parent, child]}).
 */
public record Seed(
        List<User> users,
        List<String> groups,
        Map<String, List<String>> globalPermissions,
        List<Directory> directories,
        Map<String, String> applicationProperties,
        Map<String, String> applicationPropertyDefaults,
        List<Organization> organizations,
        List<Workflow> workflows,
        List<Project> projects,
        List<CustomField> customFields,
        List<Issue> issues,
        List<Filter> filters) {

    /** {@code deactivated}: when the user was made inactive (ISO instant), recorded in the audit log; null: never. */
    public record User(String name, String displayName, String email, String password, boolean active,
            String deactivated, List<String> groups) {
    }

    public record Directory(long id, String name, String type, Map<String, String> attributes) {
    }

    public record Organization(int id, String name, List<Integer> serviceDesks) {
    }

    /** A workflow as osworkflow steps and actions; the first action is the initial (create) action. */
    public record Workflow(String name, List<Step> steps, List<Action> actions) {
    }

    public record Step(int id, String name, String status) {
    }

    /** {@code from}: the steps offering the action (none: initial action); {@code to}: the step it leads to. */
    public record Action(int id, String name, List<Integer> from, int to, List<Function> postFunctions) {
    }

    public record Function(String type, Map<String, String> args) {
    }

    /** {@code browseGroups}: who may see the project's issues; {@code serviceDeskId}: null when not a service desk. */
    public record Project(long id, String key, String name, String lead, String workflow, Integer serviceDeskId,
            List<String> browseGroups, List<NamedId> issueTypes, List<NamedId> components, List<Version> versions) {
    }

    public record NamedId(long id, String name) {
    }

    public record Version(long id, String name, boolean released, boolean archived) {
    }

    /** {@code type}: the complete module key of the field's type. */
    public record CustomField(long id, String name, String description, String type, List<Context> contexts) {
    }

    /** A context (field configuration scheme with its one configuration); {@code projects}: keys, none = global. */
    public record Context(long id, long configId, String name, List<String> projects, List<Option> options) {
    }

    /** An option; {@code children}: the values of its child options (cascading select). */
    public record Option(String value, boolean disabled, List<String> children) {
    }

    /** {@code customFieldValues}: field id ("customfield_10100") to a value (text) or a list of values. */
    public record Issue(long id, String key, String project, String type, String status, String summary,
            String reporter, String assignee, List<String> labels, List<String> components, List<String> fixVersions,
            Map<String, JsonNode> customFieldValues) {
    }

    /** A saved filter: its JQL and the groups it is shared with (its owner always sees it). */
    public record Filter(long id, String name, String owner, String jql, List<String> sharedWithGroups) {
    }
}

// Stand-in for Jira's own data services (users, issues, fields, comments, search, workflows, service desk): creates them
// from the seed data and offers them by API interface.
package standin.data;

import com.atlassian.audit.api.AuditSearchService;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.bc.issue.comment.CommentService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigManager;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import standin.platform.AuditSearchServiceStandIn;

/**
 * The data part of the host, filled from {@code /standin/seed.json}. One object serves each group of related API
 * interfaces ({@link Users}, {@link Issues}, {@link Fields}, {@link Comments}, {@link Search}, {@link Workflows},
 * {@link ServiceDesks}, {@link AppProperties}), so that every service sees the same users, issues, fields and
 * options. Directory attribute values {@code ${ldapUrl}} become the LDAP stand-in's URL.
 */
public final class DataServices {

    public static final String SEED_RESOURCE = "/standin/seed.json";

    private final AppProperties applicationProperties;
    private final Users users;
    private final ServiceDesks serviceDesks = new ServiceDesks();
    private final Fields fields;
    private final Issues issues;
    private final Comments comments;
    private final Search search;
    private final Workflows workflows = new Workflows();
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();

    /**
     * @param platform the platform services by API interface: the EventPublisher (issue events) and, if there, the
     *                 AuditSearchService (user deactivations are recorded)
     * @param ldapUrl  the URL of the LDAP stand-in, for the seed's LDAP directory
     */
    public DataServices(Seed seed, Map<Class<?>, Object> platform, String ldapUrl) {
        applicationProperties = new AppProperties(map(seed.applicationProperties()), map(seed.applicationPropertyDefaults()));
        users = new Users(applicationProperties, platform.get(AuditSearchService.class) instanceof AuditSearchServiceStandIn audit
                ? audit : null);
        fields = new Fields(users, serviceDesks);
        issues = new Issues(users, (EventPublisher) Objects.requireNonNull(platform.get(EventPublisher.class), "EventPublisher"));
        comments = new Comments(users);
        search = new Search(issues, fields, users);
        try {
            load(seed, ldapUrl);
        } catch (SearchException e) {
            throw new IllegalArgumentException("Invalid seed: " + e.getMessage(), e);
        }
        register(users, UserManager.class, GroupManager.class, UserSearchService.class, CrowdDirectoryService.class,
                JiraAuthenticationContext.class, GlobalPermissionManager.class, UserPropertyManager.class, AvatarManager.class);
        register(applicationProperties, ApplicationProperties.class);
        register(issues, IssueManager.class, ProjectManager.class, VersionManager.class, LabelManager.class);
        register(fields, CustomFieldManager.class, FieldConfigManager.class, OptionsManager.class);
        register(comments, CommentManager.class, CommentService.class);
        register(search, SearchService.class, SearchRequestManager.class);
        register(workflows, WorkflowManager.class);
        register(serviceDesks, ServiceDeskManager.class, OrganizationService.class);
    }

    /** Reads {@value #SEED_RESOURCE} from the class path. */
    public static Seed loadSeed() {
        try (InputStream in = DataServices.class.getResourceAsStream(SEED_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("No " + SEED_RESOURCE + " on the class path");
            }
            return new ObjectMapper().readValue(in, Seed.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + SEED_RESOURCE, e);
        }
    }

    /** API interface -> implementation. */
    public Map<Class<?>, Object> services() {
        return Collections.unmodifiableMap(services);
    }

    /** For HTTP Basic authentication: whether the active user with this name has this password. */
    public boolean checkPassword(String userName, String password) {
        return users.checkPassword(userName, password);
    }

    /** Sets Jira's base URL ({@code jira.baseurl}), once the web server knows it. */
    public void setBaseUrl(String baseUrl) {
        applicationProperties.setString(APKeys.JIRA_BASEURL, baseUrl);
    }

    /** Gives custom fields of non-system types (the plug-in's) their type object, by the type's complete module key. */
    public void setCustomFieldTypeResolver(Function<String, CustomFieldType<?, ?>> resolver) {
        fields.setCustomFieldTypeResolver(resolver);
    }

    /** Makes a {@code <jql-function>} module known to the search by its function name. */
    public void registerJqlFunction(String name, JqlFunction function) {
        search.registerJqlFunction(name, function);
    }

    public Users getUsers() {
        return users;
    }

    public AppProperties getApplicationProperties() {
        return applicationProperties;
    }

    public Issues getIssues() {
        return issues;
    }

    public Fields getFields() {
        return fields;
    }

    public Comments getComments() {
        return comments;
    }

    public Search getSearch() {
        return search;
    }

    public Workflows getWorkflows() {
        return workflows;
    }

    public ServiceDesks getServiceDesks() {
        return serviceDesks;
    }

    private void register(Object service, Class<?>... interfaces) {
        for (Class<?> type : interfaces) {
            services.put(type, type.cast(service));
        }
    }

    private void load(Seed seed, String ldapUrl) throws SearchException {
        list(seed.groups()).forEach(users::addGroup);
        for (Seed.User user : list(seed.users())) {
            users.addUser(user.name(), user.displayName(), user.email(), user.password(), list(user.groups()));
            if (!user.active()) {
                users.setActive(user.name(), false, user.deactivated() == null ? Instant.now() : Instant.parse(user.deactivated()));
            }
        }
        map(seed.globalPermissions()).forEach((permission, groups) -> groups.forEach(group -> users.grant(permission, group)));
        for (Seed.Directory directory : list(seed.directories())) {
            users.addDirectory(directory.id(), directory.name(), DirectoryType.valueOf(directory.type()),
                    map(directory.attributes()).entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                            entry -> entry.getValue().replace("${ldapUrl}", ldapUrl))));
        }
        list(seed.workflows()).forEach(workflows::addWorkflow);
        for (Seed.Project seedProject : list(seed.projects())) {
            Issues.ProjectImpl project = issues.addProject(seedProject.id(), seedProject.key(), seedProject.name(),
                    seedProject.lead(), seedProject.workflow(), list(seedProject.browseGroups()));
            list(seedProject.issueTypes()).forEach(type -> project.addIssueType(type.id(), type.name()));
            list(seedProject.components()).forEach(component -> project.addComponent(component.id(), component.name()));
            list(seedProject.versions()).forEach(v -> project.addVersion(v.id(), v.name(), v.released(), v.archived()));
            if (seedProject.serviceDeskId() != null) {
                serviceDesks.addServiceDesk(seedProject.serviceDeskId(), seedProject.id());
            }
        }
        list(seed.organizations()).forEach(o -> serviceDesks.addOrganization(o.id(), o.name(), list(o.serviceDesks())));
        for (Seed.CustomField seedField : list(seed.customFields())) {
            Fields.CustomFieldImpl field = fields.addField(seedField.id(), seedField.name(), seedField.description(), seedField.type());
            for (Seed.Context context : list(seedField.contexts())) {
                List<Long> projectIds = list(context.projects()).stream()
                        .map(key -> Objects.requireNonNull(issues.getProjectByKey(key), () -> "No project " + key).getId())
                        .toList();
                Fields.SchemeImpl scheme = fields.addContext(field, context.id(), context.configId(), context.name(), projectIds);
                for (Seed.Option seedOption : list(context.options())) {
                    Fields.OptionImpl option = fields.createOption(scheme.config(), null, null, seedOption.value());
                    if (seedOption.disabled()) {
                        fields.disableOption(option);
                    }
                    list(seedOption.children()).forEach(child -> fields.createOption(scheme.config(), option.getOptionId(), null, child));
                }
            }
        }
        for (Seed.Issue seedIssue : list(seed.issues())) {
            Issues.ProjectImpl project = Objects.requireNonNull(issues.getProjectByKey(seedIssue.project()),
                    () -> "No project " + seedIssue.project());
            Issues.IssueImpl issue = issues.addIssue(seedIssue.id(), seedIssue.key(), project,
                    Objects.requireNonNull(project.getIssueType(seedIssue.type()), () -> "No issue type " + seedIssue.type()),
                    seedIssue.status(), seedIssue.summary(), users.getUserByName(seedIssue.reporter()),
                    users.getUserByName(seedIssue.assignee()));
            issue.setSeedFields(list(seedIssue.labels()), list(seedIssue.components()), list(seedIssue.fixVersions()));
            map(seedIssue.customFieldValues()).forEach((fieldId, value) -> {
                Fields.CustomFieldImpl field = (Fields.CustomFieldImpl) Objects.requireNonNull(
                        fields.getCustomFieldObject(fieldId), () -> "No custom field " + fieldId);
                field.createValue(issue, fields.seedValue(field, project.getId(), value));
            });
        }
        for (Seed.Filter filter : list(seed.filters())) {
            search.addFilter(filter.id(), filter.name(), filter.owner(), filter.jql(), list(filter.sharedWithGroups()));
        }
    }

    static <T> List<T> list(List<T> list) {
        return list == null ? List.of() : list;
    }

    private static <K, V> Map<K, V> map(Map<K, V> map) {
        return map == null ? Map.of() : map;
    }
}

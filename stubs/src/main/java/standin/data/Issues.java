// Stand-in for Jira's projects and issues: IssueManager (with the change history and IssueChangedEvent of an update),
// ProjectManager, VersionManager and LabelManager, in memory.
package standin.data;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.event.issue.IssueChangedEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * There is one object per issue: IssueManager, search and events hand out the same one. As Jira's, an issue keeps
 * the fields changed through MutableIssue (with their values before) until {@link #updateIssue} stores them, adds a
 * change group to the issue's history and, if asked to and something changed, publishes an IssueChangedEvent.
 * Calculated custom fields are never stored: their change is recorded, their value stays computed.
 */
public final class Issues implements IssueManager, ProjectManager, VersionManager, LabelManager {

    private final Map<Long, ProjectImpl> projects = new ConcurrentSkipListMap<>();
    private final Map<Long, IssueImpl> issues = new ConcurrentSkipListMap<>();
    private final Users users;
    private final EventPublisher eventPublisher;

    Issues(Users users, EventPublisher eventPublisher) {
        this.users = users;
        this.eventPublisher = Objects.requireNonNull(eventPublisher, "eventPublisher");
    }

    // ---- host calls ----

    public ProjectImpl addProject(long id, String key, String name, String leadKey, String workflowName,
            Collection<String> browseGroups) {
        ProjectImpl project = new ProjectImpl(id, key, name, leadKey, workflowName, List.copyOf(browseGroups));
        projects.put(id, project);
        return project;
    }

    /** Adds an issue with the given id and key (as the seed does). */
    public IssueImpl addIssue(long id, String key, ProjectImpl project, IssueTypeImpl type, String status, String summary,
            ApplicationUser reporter, ApplicationUser assignee) {
        IssueImpl issue = new IssueImpl(id, key, project, type, status, summary, reporter, assignee);
        if (issues.putIfAbsent(id, issue) != null) {
            throw new IllegalArgumentException("An issue with the id " + id + " exists already");
        }
        return issue;
    }

    /** Creates an issue with the next free id and the next key of the project, in the status "Open". */
    public synchronized IssueImpl createIssue(String projectKey, String issueTypeName, String summary, ApplicationUser reporter) {
        ProjectImpl project = Objects.requireNonNull(getProjectByKey(projectKey), () -> "No project " + projectKey);
        IssueTypeImpl type = Objects.requireNonNull(project.getIssueType(issueTypeName), () -> "No issue type " + issueTypeName);
        long id = issues.keySet().stream().mapToLong(Long::longValue).max().orElse(9999) + 1;
        long number = issues.values().stream().filter(issue -> issue.project.equals(project))
                .mapToLong(issue -> Long.parseLong(issue.key.substring(issue.key.lastIndexOf('-') + 1))).max().orElse(0) + 1;
        return addIssue(id, project.getKey() + "-" + number, project, type, "Open", summary, reporter, null);
    }

    public IssueImpl getIssueByKey(String key) {
        return issues.values().stream().filter(issue -> issue.key.equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    /** All issues by id. */
    public List<IssueImpl> getIssues() {
        return List.copyOf(issues.values());
    }

    public ProjectImpl getProjectByKey(String key) {
        return projects.values().stream().filter(project -> project.key.equalsIgnoreCase(key)).findFirst().orElse(null);
    }

    public List<ProjectImpl> getProjects() {
        return List.copyOf(projects.values());
    }

    /** Whether the (active) user is in a group that may browse the issue's project. */
    public boolean canBrowse(ApplicationUser user, Issue issue) {
        ProjectImpl project = projects.get(issue.getProjectId());
        return user != null && user.isActive() && project != null
                && project.browseGroups.stream().anyMatch(group -> users.isUserInGroup(user, group));
    }

    // ---- IssueManager ----

    @Override
    public MutableIssue getIssueObject(Long id) {
        // Unlike Jira, where each call builds a new MutableIssue, this returns the one shared
        // object. Changes that one caller has set but not stored are therefore seen by every
        // holder of the issue until updateIssue stores them.
        return id == null ? null : issues.get(id);
    }

    @Override
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        if (!(issue instanceof IssueImpl impl) || issues.get(impl.getId()) != impl) {
            throw new IllegalArgumentException("Not an issue of this Jira: " + issue);
        }
        List<ChangeItemBean> changes = impl.store(user);
        if (eventDispatchOption.isEventBeingSent() && !changes.isEmpty()) {
            eventPublisher.publish(new IssueChangedEventImpl(impl, changes, sendMail));
        }
        return impl;
    }

    // ---- ProjectManager ----

    @Override
    public Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    // ---- VersionManager ----

    @Override
    public Collection<Version> getAllVersionsForProjects(Collection<Project> projectList, boolean includeArchived) {
        return projectList.stream().filter(Objects::nonNull).map(project -> projects.get(project.getId()))
                .filter(Objects::nonNull).distinct()
                .flatMap(project -> project.versions.stream())
                .filter(version -> includeArchived || !version.archived())
                .map(Version.class::cast).toList();
    }

    // ---- LabelManager ----

    @Override
    public Set<Label> getLabels(Long issueId) {
        IssueImpl issue = issueId == null ? null : issues.get(issueId);
        Set<Label> labels = new LinkedHashSet<>();
        if (issue != null) {
            issue.labels.forEach(label -> labels.add(new LabelImpl(issueId, label)));
        }
        return labels;
    }

    /** An issue: its stored fields plus the changes made through MutableIssue and not yet stored. */
    public final class IssueImpl implements MutableIssue {

        private static final String ASSIGNEE = "assignee";
        private static final String REPORTER = "reporter";

        private final Long id;
        private final String key;
        private final ProjectImpl project;
        private final Set<String> labels = new ConcurrentSkipListSet<>();
        private final List<ComponentImpl> components = new CopyOnWriteArrayList<>();
        private final List<VersionImpl> fixVersions = new CopyOnWriteArrayList<>();
        private final Map<Long, Object> values = new ConcurrentHashMap<>();
        private final Map<String, Modified> modified = new LinkedHashMap<>();
        private final List<ChangeGroup> history = new CopyOnWriteArrayList<>();
        private volatile IssueTypeImpl issueType;
        private volatile String status;
        private volatile String summary;
        private volatile String reporterKey;
        private volatile String assigneeKey;

        private IssueImpl(Long id, String key, ProjectImpl project, IssueTypeImpl issueType, String status, String summary,
                ApplicationUser reporter, ApplicationUser assignee) {
            this.id = id;
            this.key = key;
            this.project = project;
            this.issueType = issueType;
            this.status = status;
            this.summary = summary;
            this.reporterKey = reporter == null ? null : reporter.getKey();
            this.assigneeKey = assignee == null ? null : assignee.getKey();
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Long getProjectId() {
            return project.getId();
        }

        @Override
        public ProjectImpl getProjectObject() {
            return project;
        }

        @Override
        public String getReporterId() {
            return reporterKey;
        }

        @Override
        public ApplicationUser getReporter() {
            return users.getUserByKey(reporterKey);
        }

        @Override
        public String getAssigneeId() {
            return assigneeKey;
        }

        @Override
        public ApplicationUser getAssignee() {
            return users.getUserByKey(assigneeKey);
        }

        public IssueTypeImpl getIssueType() {
            return issueType;
        }

        public String getStatus() {
            return status;
        }

        /** Sets the status (a step of the project's workflow), as a transition does. */
        public void setStatus(String status) {
            this.status = status;
        }

        public String getSummary() {
            return summary;
        }

        public Set<String> getLabels() {
            return Set.copyOf(labels);
        }

        public List<ComponentImpl> getComponents() {
            return List.copyOf(components);
        }

        public List<VersionImpl> getFixVersions() {
            return List.copyOf(fixVersions);
        }

        /** The stored changes, oldest first. */
        public List<ChangeGroup> getChangeHistory() {
            return List.copyOf(history);
        }

        /** The value being changed, else a calculated field's computed value, else the stored one (collections as copies). */
        @Override
        public Object getCustomFieldValue(CustomField customField) {
            if (customField == null) {
                return null;
            }
            synchronized (this) {
                Modified change = modified.get(customField.getId());
                if (change != null) {
                    return copy(change.newValue());
                }
            }
            if (customField.getCustomFieldType() instanceof CalculatedCFType<?, ?> calculated) {
                return calculated.getValueFromIssue(customField, this);
            }
            return copy(values.get(customField.getIdAsLong()));
        }

        @Override
        public synchronized void setCustomFieldValue(CustomField customField, Object value) {
            Modified earlier = modified.get(customField.getId());
            Object before = earlier != null ? earlier.oldValue() : getCustomFieldValue(customField);
            modified.put(customField.getId(), new Modified(customField, before, copy(value)));
        }

        @Override
        public synchronized void setAssignee(ApplicationUser assignee) {
            Modified earlier = modified.get(ASSIGNEE);
            modified.put(ASSIGNEE, new Modified(null, earlier != null ? earlier.oldValue() : getAssignee(), assignee));
            assigneeKey = assignee == null ? null : assignee.getKey();
        }

        public synchronized void setReporter(ApplicationUser reporter) {
            Modified earlier = modified.get(REPORTER);
            modified.put(REPORTER, new Modified(null, earlier != null ? earlier.oldValue() : getReporter(), reporter));
            reporterKey = reporter == null ? null : reporter.getKey();
        }

        /** Puts the issue's labels, components and fix versions (by name, of its project), as the seed does. */
        void setSeedFields(Collection<String> labelNames, Collection<String> componentNames, Collection<String> versionNames) {
            labels.addAll(labelNames);
            componentNames.forEach(name -> components.add(Objects.requireNonNull(project.getComponent(name), () -> "No component " + name)));
            versionNames.forEach(name -> fixVersions.add(Objects.requireNonNull(project.getVersion(name), () -> "No version " + name)));
        }

        /** Stores the value of a (not calculated) custom field; null or empty removes it. */
        void storeValue(CustomField field, Object value) {
            if (value == null || value instanceof Collection<?> c && c.isEmpty() || value instanceof Map<?, ?> m && m.isEmpty()) {
                values.remove(field.getIdAsLong());
            } else {
                values.put(field.getIdAsLong(), copy(value));
            }
        }

        /** Stores the changes, records them in the history and returns them (none if nothing differs). */
        @SuppressWarnings("unchecked")
        private synchronized List<ChangeItemBean> store(ApplicationUser author) {
            List<ChangeItemBean> items = new ArrayList<>();
            modified.forEach((name, change) -> {
                Object before = change.oldValue();
                Object after = change.newValue();
                if (change.field() == null) {
                    ApplicationUser from = (ApplicationUser) before;
                    ApplicationUser to = (ApplicationUser) after;
                    if (!Objects.equals(from == null ? null : from.getKey(), to == null ? null : to.getKey())) {
                        items.add(new ChangeItemBean(ChangeItemBean.STATIC_FIELD, name, Fields.changeId(from),
                                Fields.changeText(from), Fields.changeId(to), Fields.changeText(to)));
                    }
                } else if (change.field().getCustomFieldType() instanceof CalculatedCFType<?, ?> type) {
                    CalculatedCFType<Object, Object> calculated = (CalculatedCFType<Object, Object>) type;
                    if (!calculated.valuesEqual(before, after)) {
                        items.add(new ChangeItemBean(ChangeItemBean.CUSTOM_FIELD, change.field().getFieldName(), null,
                                calculated.getChangelogValue(change.field(), before), null,
                                calculated.getChangelogValue(change.field(), after)));
                    }
                } else {
                    if (!Objects.equals(Fields.elements(before), Fields.elements(after))) {
                        items.add(new ChangeItemBean(ChangeItemBean.CUSTOM_FIELD, change.field().getFieldName(),
                                Fields.changeId(before), Fields.changeText(before), Fields.changeId(after), Fields.changeText(after)));
                    }
                    storeValue(change.field(), after);
                }
            });
            modified.clear();
            if (!items.isEmpty()) {
                history.add(new ChangeGroup(author == null ? null : author.getKey(), Instant.now(), List.copyOf(items)));
            }
            return items;
        }

        private static Object copy(Object value) {
            if (value instanceof Collection<?> collection) {
                return new ArrayList<>(collection);
            }
            if (value instanceof Map<?, ?> map) {
                return new HashMap<>(map);
            }
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IssueImpl other && id.equals(other.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /** A field changed on an issue and not yet stored: its value before and the new one ({@code field} null: a system field). */
    private record Modified(CustomField field, Object oldValue, Object newValue) {
    }

    /** One stored update of an issue: who made it, when, and what changed. */
    public record ChangeGroup(String authorKey, Instant created, List<ChangeItemBean> items) {
    }

    private record IssueChangedEventImpl(Issue issue, Collection<ChangeItemBean> changeItems, boolean sendMail)
            implements IssueChangedEvent {

        @Override
        public Issue getIssue() {
            return issue;
        }

        @Override
        public Collection<ChangeItemBean> getChangeItems() {
            return changeItems;
        }

        @Override
        public boolean isSendMail() {
            return sendMail;
        }
    }

    /** A project with its issue types, components and versions, its workflow and the groups that may browse it. */
    public static final class ProjectImpl implements Project {

        private final Long id;
        private final String key;
        private final String name;
        private final String leadKey;
        private final String workflowName;
        private final List<String> browseGroups;
        private final List<IssueTypeImpl> issueTypes = new CopyOnWriteArrayList<>();
        private final List<ComponentImpl> components = new CopyOnWriteArrayList<>();
        private final List<VersionImpl> versions = new CopyOnWriteArrayList<>();

        private ProjectImpl(Long id, String key, String name, String leadKey, String workflowName, List<String> browseGroups) {
            this.id = id;
            this.key = key;
            this.name = name;
            this.leadKey = leadKey;
            this.workflowName = workflowName;
            this.browseGroups = browseGroups;
        }

        public IssueTypeImpl addIssueType(long typeId, String typeName) {
            IssueTypeImpl type = new IssueTypeImpl(typeId, typeName);
            issueTypes.add(type);
            return type;
        }

        public ComponentImpl addComponent(long componentId, String componentName) {
            ComponentImpl component = new ComponentImpl(componentId, componentName, id);
            components.add(component);
            return component;
        }

        public VersionImpl addVersion(long versionId, String versionName, boolean released, boolean archived) {
            VersionImpl version = new VersionImpl(versionId, versionName, id, released, archived);
            versions.add(version);
            return version;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        public String getLeadKey() {
            return leadKey;
        }

        public String getWorkflowName() {
            return workflowName;
        }

        @Override
        public Collection<IssueType> getIssueTypes() {
            return List.copyOf(issueTypes);
        }

        @Override
        public Collection<ProjectComponent> getComponents() {
            return List.copyOf(components);
        }

        public List<VersionImpl> getVersions() {
            return List.copyOf(versions);
        }

        public IssueTypeImpl getIssueType(String typeName) {
            return issueTypes.stream().filter(type -> type.name().equalsIgnoreCase(typeName)).findFirst().orElse(null);
        }

        public ComponentImpl getComponent(String componentName) {
            return components.stream().filter(c -> c.name().equalsIgnoreCase(componentName)).findFirst().orElse(null);
        }

        public VersionImpl getVersion(String versionName) {
            return versions.stream().filter(v -> v.name().equalsIgnoreCase(versionName)).findFirst().orElse(null);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ProjectImpl other && id.equals(other.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public record IssueTypeImpl(Long id, String name) implements IssueType {

        @Override
        public String getName() {
            return name;
        }
    }

    public record ComponentImpl(Long id, String name, Long projectId) implements ProjectComponent {

        @Override
        public String getName() {
            return name;
        }
    }

    public record VersionImpl(Long id, String name, Long projectId, boolean released, boolean archived) implements Version {

        @Override
        public String getName() {
            return name;
        }
    }

    public record LabelImpl(Long issueId, String label) implements Label {

        @Override
        public String getLabel() {
            return label;
        }
    }
}

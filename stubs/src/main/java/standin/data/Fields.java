// Stand-in for Jira's custom fields: the fields with their contexts (FieldConfigScheme / FieldConfig) and the options of
// each configuration (CustomFieldManager, FieldConfigManager, OptionsManager).
package standin.data;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The system field types are single instances of the stubs' CF type classes, initialised with their module keys; a
 * field of another type (the plug-in's) gets its type object from the resolver the start sets, by module key. Option
 * objects are shared: an issue's select value is the option the OptionsManager serves.
 */
public final class Fields implements CustomFieldManager, FieldConfigManager, OptionsManager {

    public static final String SYSTEM_TYPES = "com.atlassian.jira.plugin.system.customfieldtypes:";
    public static final String TEXT = SYSTEM_TYPES + "textfield";
    public static final String TEXT_AREA = SYSTEM_TYPES + "textarea";
    public static final String SELECT = SYSTEM_TYPES + "select";
    public static final String MULTI_SELECT = SYSTEM_TYPES + "multiselect";
    public static final String USER = SYSTEM_TYPES + "userpicker";
    public static final String MULTI_USER = SYSTEM_TYPES + "multiuserpicker";
    public static final String MULTI_GROUP = SYSTEM_TYPES + "multigrouppicker";
    public static final String CASCADING_SELECT = SYSTEM_TYPES + "cascadingselect";
    public static final String ORGANIZATIONS = "com.atlassian.servicedesk:sd-customer-organizations";
    /** The keys of a cascading select value (a map): the parent option and the child option. */
    public static final String CASCADE_PARENT = null;
    public static final String CASCADE_CHILD = "1";
    private static final String ID_PREFIX = "customfield_";

    private final Map<String, CustomFieldType<?, ?>> systemTypes = new HashMap<>();
    private final Map<String, CustomFieldType<?, ?>> otherTypes = new ConcurrentHashMap<>();
    private volatile Function<String, CustomFieldType<?, ?>> typeResolver = key -> null;
    private final Map<Long, CustomFieldImpl> fields = new ConcurrentSkipListMap<>();
    private final Map<Long, ConfigImpl> configs = new ConcurrentHashMap<>();
    private final Map<Long, OptionImpl> options = new ConcurrentHashMap<>();
    private final Map<Long, List<OptionImpl>> rootOptions = new ConcurrentHashMap<>();
    private final AtomicLong optionIds = new AtomicLong(10400);
    private final Users users;
    private final ServiceDesks serviceDesks;

    Fields(Users users, ServiceDesks serviceDesks) {
        this.users = users;
        this.serviceDesks = serviceDesks;
        systemType(TEXT, "Text Field (single line)", new GenericTextCFType());
        systemType(TEXT_AREA, "Text Field (multi-line)", new TextAreaCFType());
        systemType(SELECT, "Select List (single choice)", new SelectCFType());
        systemType(MULTI_SELECT, "Select List (multiple choices)", new MultiSelectCFType());
        systemType(USER, "User Picker (single user)", new UserCFType());
        systemType(MULTI_USER, "User Picker (multiple users)", new MultiUserCFType());
        systemType(MULTI_GROUP, "Group Picker (multiple groups)", new MultiGroupCFType());
        systemType(CASCADING_SELECT, "Select List (cascading)", new CascadingSelectCFType());
        systemType(ORGANIZATIONS, "Organizations",
                new AbstractCustomFieldType<Collection<CustomerOrganization>, CustomerOrganization>() { });
    }

    private void systemType(String key, String name, AbstractCustomFieldType<?, ?> type) {
        type.init(key, name);
        systemTypes.put(key, type);
    }

    // ---- host calls ----

    /** Gives the type objects of non-system fields (by complete module key); {@code null} answers: not (yet) known. */
    public void setCustomFieldTypeResolver(Function<String, CustomFieldType<?, ?>> resolver) {
        typeResolver = resolver == null ? key -> null : resolver;
        otherTypes.clear();
    }

    public CustomFieldImpl addField(long id, String name, String description, String typeKey) {
        CustomFieldImpl field = new CustomFieldImpl(id, name, description, typeKey);
        fields.put(id, field);
        return field;
    }

    /** Adds a context to the field: the scheme with its one configuration, for the projects (none: global). */
    public SchemeImpl addContext(CustomFieldImpl field, long schemeId, long configId, String name, Collection<Long> projectIds) {
        ConfigImpl config = new ConfigImpl(configId, field);
        SchemeImpl scheme = new SchemeImpl(schemeId, name, Set.copyOf(projectIds), config);
        configs.put(configId, config);
        rootOptions.put(configId, new CopyOnWriteArrayList<>());
        field.schemes.add(scheme);
        return scheme;
    }

    public OptionImpl getOption(Long optionId) {
        return optionId == null ? null : options.get(optionId);
    }

    /**
     * The value of a seed entry for the field on an issue of the project: text as is; options, users, groups and
     * organizations by their value / name; a cascading value as [parent, child].
     */
    Object seedValue(CustomFieldImpl field, Long projectId, JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        List<String> texts = new ArrayList<>();
        if (node.isArray()) {
            node.forEach(element -> texts.add(element.asText()));
        } else {
            texts.add(node.asText());
        }
        ConfigImpl config = field.configFor(projectId);
        return switch (field.typeKey) {
            case SELECT -> option(config, null, texts.get(0));
            case MULTI_SELECT -> texts.stream().map(text -> option(config, null, text)).toList();
            case CASCADING_SELECT -> {
                Map<String, Option> value = new HashMap<>();
                OptionImpl parent = option(config, null, texts.get(0));
                value.put(CASCADE_PARENT, parent);
                if (texts.size() > 1) {
                    value.put(CASCADE_CHILD, option(config, parent, texts.get(1)));
                }
                yield value;
            }
            case USER -> user(texts.get(0));
            case MULTI_USER -> texts.stream().map(this::user).toList();
            case MULTI_GROUP -> texts.stream().map(name -> (Group) Objects.requireNonNull(users.getGroup(name),
                    () -> "No group " + name)).toList();
            case ORGANIZATIONS -> texts.stream().map(name -> (CustomerOrganization) Objects.requireNonNull(
                    serviceDesks.getOrganization(name), () -> "No organization " + name)).toList();
            default -> node.isArray() ? texts : node.asText();
        };
    }

    private ApplicationUser user(String name) {
        return Objects.requireNonNull(users.getUserByName(name), () -> "No user " + name);
    }

    private OptionImpl option(ConfigImpl config, OptionImpl parent, String value) {
        Collection<OptionImpl> candidates = parent == null ? rootOptions.getOrDefault(config.getId(), List.of()) : parent.children;
        return candidates.stream().filter(o -> o.getValue().equals(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No option " + value + " in " + config));
    }

    /** The identifying text of a value for change history: user keys, option ids, group and organization names. */
    static String changeId(Object value) {
        return join(value, element -> element instanceof ApplicationUser user ? user.getKey()
                : element instanceof Option option ? String.valueOf(option.getOptionId())
                : element instanceof Group group ? group.getName()
                : element instanceof ServiceDesks.OrganizationImpl organization ? String.valueOf(organization.id())
                : String.valueOf(element));
    }

    /** The readable text of a value for change history: display names, option values, group and organization names. */
    static String changeText(Object value) {
        return join(value, element -> element instanceof ApplicationUser user ? user.getDisplayName()
                : element instanceof Option option ? option.getValue()
                : element instanceof Group group ? group.getName()
                : element instanceof CustomerOrganization organization ? organization.getName()
                : String.valueOf(element));
    }

    /** The elements of a value: the elements of a collection, the parent and child of a cascading value, else itself. */
    static List<Object> elements(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof Collection<?> collection) {
            return collection.stream().filter(Objects::nonNull).map(Object.class::cast).toList();
        }
        if (value instanceof Map<?, ?> map) {
            return Stream.of(map.get(CASCADE_PARENT), map.get(CASCADE_CHILD)).filter(Objects::nonNull).map(Object.class::cast).toList();
        }
        return List.of(value);
    }

    private static String join(Object value, Function<Object, String> text) {
        List<Object> elements = elements(value);
        return elements.isEmpty() ? null : elements.stream().map(text).collect(Collectors.joining(", "));
    }

    // ---- CustomFieldManager ----

    @Override
    public CustomField getCustomFieldObject(String id) {
        if (id == null) {
            return null;
        }
        String number = id.startsWith(ID_PREFIX) ? id.substring(ID_PREFIX.length()) : id;
        return !number.isEmpty() && number.chars().allMatch(Character::isDigit) && number.length() < 19
                ? fields.get(Long.valueOf(number)) : null;
    }

    @Override
    public CustomField getCustomFieldObject(Long id) {
        return id == null ? null : fields.get(id);
    }

    @Override
    public List<CustomField> getCustomFieldObjects() {
        return List.copyOf(fields.values());
    }

    @Override
    public List<CustomField> getCustomFieldObjects(Issue issue) {
        return fields.values().stream().filter(field -> field.getRelevantConfig(issue) != null)
                .map(CustomField.class::cast).toList();
    }

    @Override
    public Collection<CustomField> getCustomFieldObjectsByName(String name) {
        return fields.values().stream().filter(field -> field.getName().equals(name)).map(CustomField.class::cast).toList();
    }

    // ---- FieldConfigManager ----

    @Override
    public FieldConfig getFieldConfig(Long configId) {
        return configId == null ? null : configs.get(configId);
    }

    // ---- OptionsManager ----

    /** The top-level options of the configuration by sequence, in a new (sortable) list. */
    @Override
    public Options getOptions(FieldConfig fieldConfig) {
        OptionsImpl result = new OptionsImpl();
        if (fieldConfig != null) {
            result.addAll(sorted(rootOptions.getOrDefault(fieldConfig.getId(), List.of())));
        }
        return result;
    }

    /** @param sequence the position; {@code null}: after the last one */
    @Override
    public OptionImpl createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value) {
        ConfigImpl config = configs.get(Objects.requireNonNull(fieldConfig, "fieldConfig").getId());
        if (config == null) {
            throw new IllegalArgumentException("Unknown field configuration " + fieldConfig.getId());
        }
        OptionImpl parent = getOption(parentOptionId);
        if (parentOptionId != null && (parent == null || !parent.config.equals(config))) {
            throw new IllegalArgumentException("Unknown parent option " + parentOptionId);
        }
        List<OptionImpl> siblings = parent == null ? rootOptions.get(config.getId()) : parent.children;
        long position = sequence != null ? sequence
                : siblings.stream().map(OptionImpl::getSequence).max(Long::compare).map(s -> s + 1).orElse(0L);
        OptionImpl option = new OptionImpl(optionIds.getAndIncrement(), value, position, config, parent);
        options.put(option.getOptionId(), option);
        siblings.add(option);
        return option;
    }

    /** Stores the given state (sequence, disabled) of the options. */
    @Override
    public void updateOptions(Collection<Option> changed) {
        for (Option option : changed) {
            OptionImpl stored = getOption(option.getOptionId());
            if (stored != null && option != stored && option instanceof OptionImpl given) {
                stored.sequence = given.sequence;
                stored.disabled = given.disabled;
            }
        }
    }

    @Override
    public void enableOption(Option option) {
        setDisabled(option, false);
    }

    @Override
    public void disableOption(Option option) {
        setDisabled(option, true);
    }

    private void setDisabled(Option option, boolean disabled) {
        OptionImpl stored = getOption(option.getOptionId());
        if (stored == null) {
            throw new IllegalArgumentException("Unknown option " + option.getOptionId());
        }
        stored.disabled = disabled;
        if (option instanceof OptionImpl given) {
            given.disabled = disabled;
        }
    }

    private static List<OptionImpl> sorted(Collection<OptionImpl> options) {
        return options.stream().sorted(Comparator.comparing(OptionImpl::getSequence).thenComparing(OptionImpl::getOptionId))
                .toList();
    }

    /** A custom field; its value on an issue is kept by the issue. */
    public final class CustomFieldImpl implements CustomField {

        private final long id;
        private final String name;
        private final String description;
        private final String typeKey;
        private final List<SchemeImpl> schemes = new CopyOnWriteArrayList<>();

        private CustomFieldImpl(long id, String name, String description, String typeKey) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.typeKey = typeKey;
        }

        @Override
        public String getId() {
            return ID_PREFIX + id;
        }

        @Override
        public Long getIdAsLong() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFieldName() {
            return name;
        }

        /** For a custom field, as in Jira: its name. */
        @Override
        public String getNameKey() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /** The complete module key of the field's type, also while the type object is not known. */
        public String getTypeKey() {
            return typeKey;
        }

        /**
         * The system type, else the resolver's answer for the key; while that is unknown, a bare type object that
         * has only the key (as a field whose plug-in is not loaded).
         */
        @Override
        public CustomFieldType<?, ?> getCustomFieldType() {
            CustomFieldType<?, ?> type = systemTypes.get(typeKey);
            if (type != null) {
                return type;
            }
            type = otherTypes.get(typeKey);
            if (type == null || type instanceof Unresolved) {
                CustomFieldType<?, ?> resolved = typeResolver.apply(typeKey);
                type = resolved != null ? resolved : new Unresolved(typeKey);
                otherTypes.put(typeKey, type);
            }
            return type;
        }

        /** The configuration of the context for the issue's project, else of the global context; null if none applies. */
        @Override
        public FieldConfig getRelevantConfig(Issue issue) {
            // Jira also matches a context on the issue's issue type, not only its project. This
            // stub's contexts have no issue types, so only the project decides here, and a project
            // context wins over a global one. The same holds for getCustomFieldObjects(Issue),
            // which filters through this method.
            return configFor(issue == null ? null : issue.getProjectId());
        }

        ConfigImpl configFor(Long projectId) {
            ConfigImpl global = null;
            for (SchemeImpl scheme : schemes) {
                if (scheme.projectIds.isEmpty()) {
                    global = global == null ? scheme.config : global;
                } else if (projectId != null && scheme.projectIds.contains(projectId)) {
                    return scheme.config;
                }
            }
            return global;
        }

        @Override
        public List<FieldConfigScheme> getConfigurationSchemes() {
            return List.copyOf(schemes);
        }

        /** Stores the value for the issue at once (no change history); a calculated field stores nothing. */
        @Override
        public void createValue(Issue issue, Object value) {
            if (!(getCustomFieldType() instanceof CalculatedCFType)) {
                ((Issues.IssueImpl) issue).storeValue(this, value);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof CustomFieldImpl other && id == other.id;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(id);
        }

        @Override
        public String toString() {
            return name + " (" + getId() + ")";
        }
    }

    /** The type object of a field whose type's plug-in is not known (yet). */
    private static final class Unresolved extends AbstractCustomFieldType<Object, Object> {

        Unresolved(String key) {
            init(key, key);
        }
    }

    /** A context of a field: the projects it applies to (none: all) and its configuration. */
    public record SchemeImpl(Long id, String name, Set<Long> projectIds, ConfigImpl config) implements FieldConfigScheme {

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public FieldConfig getOneAndOnlyConfig() {
            return config;
        }
    }

    public record ConfigImpl(Long id, CustomFieldImpl field) implements FieldConfig {

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public CustomField getCustomField() {
            return field;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ConfigImpl other && id.equals(other.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return "FieldConfig " + id + " of " + field;
        }
    }

    /** An option of a configuration; the options of a cascading select have child options. */
    public static final class OptionImpl implements Option {

        private final Long id;
        private final String value;
        private final ConfigImpl config;
        private final OptionImpl parent;
        private final List<OptionImpl> children = new CopyOnWriteArrayList<>();
        private volatile long sequence;
        private volatile boolean disabled;

        private OptionImpl(Long id, String value, long sequence, ConfigImpl config, OptionImpl parent) {
            this.id = id;
            this.value = value;
            this.sequence = sequence;
            this.config = config;
            this.parent = parent;
        }

        @Override
        public Long getOptionId() {
            return id;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public Boolean getDisabled() {
            return disabled;
        }

        @Override
        public void setSequence(Long sequence) {
            this.sequence = sequence;
        }

        public Long getSequence() {
            return sequence;
        }

        public FieldConfig getRelatedFieldConfig() {
            return config;
        }

        public OptionImpl getParentOption() {
            return parent;
        }

        public List<OptionImpl> getChildOptions() {
            return sorted(children);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OptionImpl other && id.equals(other.id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        /** As Jira's: the value. */
        @Override
        public String toString() {
            return value;
        }
    }

    private static final class OptionsImpl extends ArrayList<Option> implements Options {
    }
}

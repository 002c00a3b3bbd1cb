// Stand-in for the parts of Jira that call the plug-in's modules without an HTTP request: the custom field type, web
// panels, workflow functions and conditions, and JQL functions of atlassian-plugin.xml.
package standin;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.AbstractCustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.export.FieldExportParts;
import com.atlassian.jira.issue.export.customfield.CustomFieldExportContext;
import com.atlassian.jira.issue.export.customfield.ExportableCustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.query.Query;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.FunctionProvider;
import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.basic.BasicWorkflowContext;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.spi.SimpleWorkflowEntry;
import com.opensymphony.workflow.spi.WorkflowEntry;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import standin.data.DataServices;
import standin.data.Issues;
import standin.data.Workflows;
import standin.platform.VelocityStandIn;
import standin.web.PluginDescriptor;

/**
 * The plug-in's modules that Jira calls directly, created as Jira does when it enables the plug-in: the objects of
 * the {@code <customfield-type>}s (given to the custom fields of their type), the context providers of the
 * {@code <web-panel>}s (after {@code init} with the module's params), the factories of the {@code <workflow-function>}s
 * and {@code <workflow-condition>}s, and the {@code <jql-function>}s (known to the search by their {@code <fname>}),
 * all by the plug-in's Spring bean factory. Function and condition objects are created for each use, as Jira's type
 * resolver does. Templates are rendered without HTML escaping (as Jira renders module templates), on top of the
 * host's default Velocity parameters. Module keys may be given with or without the plug-in key.
 */
public final class Modules {

    /** The args of a plug-in workflow function or condition naming its class and its module (as Jira stores them). */
    public static final String CLASS_NAME_ARG = "class.name";
    public static final String MODULE_KEY_ARG = "full.module.key";

    /** The outcome of a JQL query: the validation or parse errors (none: it ran) and the issues found. */
    public record JqlResult(List<String> errors, List<Issue> issues) {
    }

    private final String pluginKey;
    private final AutowireCapableBeanFactory beanFactory;
    private final DataServices data;
    private final VelocityStandIn velocity;
    private final Map<String, PluginDescriptor.CustomFieldTypeModule> customFieldTypeModules = new LinkedHashMap<>();
    private final Map<String, CustomFieldType<?, ?>> customFieldTypes = new LinkedHashMap<>();
    private final Map<String, PluginDescriptor.WebPanelModule> webPanels = new LinkedHashMap<>();
    private final Map<String, ContextProvider> contextProviders = new HashMap<>();
    private final Map<String, PluginDescriptor.WorkflowModule> workflowModules = new LinkedHashMap<>();
    private final Map<String, WorkflowPluginFactory> workflowFactories = new HashMap<>();

    Modules(PluginDescriptor descriptor, AutowireCapableBeanFactory beanFactory, DataServices data, VelocityStandIn velocity) {
        this.pluginKey = descriptor.getKey();
        this.beanFactory = beanFactory;
        this.data = data;
        this.velocity = velocity;
        for (PluginDescriptor.CustomFieldTypeModule module : descriptor.getCustomFieldTypes()) {
            CustomFieldType<?, ?> type = (CustomFieldType<?, ?>) create(module.className());
            if (type instanceof AbstractCustomFieldType<?, ?> base) {
                base.init(pluginKey + ":" + module.key(), module.name());
            }
            customFieldTypeModules.put(pluginKey + ":" + module.key(), module);
            customFieldTypes.put(pluginKey + ":" + module.key(), type);
        }
        data.setCustomFieldTypeResolver(customFieldTypes::get);
        for (PluginDescriptor.WebPanelModule module : descriptor.getWebPanels()) {
            webPanels.put(module.key(), module);
            if (module.contextProviderClass() != null) {
                ContextProvider provider = (ContextProvider) create(module.contextProviderClass());
                provider.init(module.params());
                contextProviders.put(module.key(), provider);
            }
        }
        for (PluginDescriptor.WorkflowModule module : descriptor.getWorkflowModules()) {
            workflowModules.put(module.key(), module);
            workflowFactories.put(module.key(), (WorkflowPluginFactory) create(module.factoryClass()));
        }
        for (PluginDescriptor.JqlFunctionModule module : descriptor.getJqlFunctions()) {
            data.registerJqlFunction(module.functionName(), (JqlFunction) create(module.className()));
        }
    }

    // ---- <customfield-type> ----

    /** As Jira's {@code customField.getValue(issue)} for a field of a plug-in type: the type's getValueFromIssue. */
    public Object customFieldValue(String customFieldId, String issueKey) {
        return calculatedType(customField(customFieldId)).getValueFromIssue(customField(customFieldId), issue(issueKey));
    }

    /**
     * Renders a template of the field's type as Jira does for the issue ({@code view}, {@code column-view},
     * {@code edit} or {@code xml}): {@code customField}, {@code issue}, {@code value}, {@code fieldLayoutItem} (null)
     * and the type's getVelocityParameters, with the user logged in.
     */
    public String renderCustomField(String customFieldId, String issueKey, String resourceName, ApplicationUser currentUser) {
        CustomField field = customField(customFieldId);
        Issue issue = issue(issueKey);
        CalculatedCFType<?, ?> type = calculatedType(field);
        String template = customFieldTypeModules.get(type.getKey()).velocity().get(resourceName);
        if (template == null) {
            throw new IllegalArgumentException("The type of " + field + " has no velocity resource " + resourceName);
        }
        return asUser(currentUser, () -> {
            FieldLayoutItem fieldLayoutItem = null;
            Map<String, Object> params = velocity.getDefaultVelocityParams();
            params.put("customField", field);
            params.put("issue", issue);
            params.put("fieldLayoutItem", fieldLayoutItem);
            params.put("value", type.getValueFromIssue(field, issue));
            params.putAll(type.getVelocityParameters(issue, field, fieldLayoutItem));
            return velocity.render(template, params, "UTF-8", false);
        });
    }

    /** The CSV export of the field for the issue (the type's ExportableCustomFieldType; column header: the field's name). */
    public FieldExportParts exportCustomField(String customFieldId, String issueKey) {
        CustomField field = customField(customFieldId);
        if (!(field.getCustomFieldType() instanceof ExportableCustomFieldType exportable)) {
            throw new IllegalArgumentException("The type of " + field + " has no export representation");
        }
        return exportable.getRepresentationFromIssue(issue(issueKey), new CustomFieldExportContext() {
            @Override
            public CustomField getCustomField() {
                return field;
            }

            @Override
            public String getDefaultColumnHeader() {
                return field.getName();
            }
        });
    }

    // ---- <web-panel> ----

    /**
     * Renders the panel's {@code view} with the map its context provider makes from the location's context (e.g.
     * {@code profileUser} on the user profile, {@code issue} on the customer portal's request view), with the user
     * logged in; on the user profile Jira also gives the viewing user as {@code currentUser}.
     */
    public String renderWebPanel(String moduleKey, ApplicationUser currentUser, Map<String, Object> context) {
        PluginDescriptor.WebPanelModule module = Objects.requireNonNull(webPanels.get(localKey(moduleKey)),
                () -> "No web panel " + moduleKey);
        Map<String, Object> jiraContext = new HashMap<>(context);
        if (module.location().startsWith("webpanels.user.profile")) {
            jiraContext.putIfAbsent("currentUser", currentUser);
        }
        return asUser(currentUser, () -> {
            ContextProvider provider = contextProviders.get(module.key());
            Map<String, Object> params = velocity.getDefaultVelocityParams();
            params.putAll(provider == null ? jiraContext : provider.getContextMap(jiraContext));
            return velocity.render(module.velocity().get("view"), params, "UTF-8", false);
        });
    }

    // ---- <workflow-function> / <workflow-condition> ----

    /** The descriptor args the module's factory makes from the submitted form (values a String[] or String each). */
    public Map<String, String> descriptorParams(String moduleKey, Map<String, Object> formParams) {
        Map<String, String> args = new LinkedHashMap<>();
        workflowFactory(moduleKey).getDescriptorParams(formParams)
                .forEach((name, value) -> args.put(name, value == null ? null : value.toString()));
        return args;
    }

    /**
     * Renders the module's {@code input-parameters}, {@code edit-parameters} or {@code view} template with its
     * factory's parameters for a function / condition descriptor holding the args.
     */
    public String renderWorkflowModule(String moduleKey, String resourceName, Map<String, String> args) {
        PluginDescriptor.WorkflowModule module = workflowModule(moduleKey);
        String template = module.velocity().get(resourceName);
        if (template == null) {
            throw new IllegalArgumentException("Workflow module " + moduleKey + " has no velocity resource " + resourceName);
        }
        Map<String, Object> params = velocity.getDefaultVelocityParams();
        params.putAll(workflowFactory(moduleKey).getVelocityParams(resourceName, newDescriptor(module, args)));
        return velocity.render(template, params, "UTF-8", false);
    }

    /**
     * Adds the module as a post function (to the transition's unconditional result) or a condition (to its
     * restriction) of the transition of the workflow, with the args the factory makes from the form.
     *
     * @return the added function or condition descriptor
     */
    @SuppressWarnings("unchecked")
    public AbstractDescriptor addToTransition(String moduleKey, String workflowName, String actionName,
            Map<String, Object> formParams) {
        PluginDescriptor.WorkflowModule module = workflowModule(moduleKey);
        Workflows.WorkflowImpl workflow = (Workflows.WorkflowImpl) Objects.requireNonNull(
                data.getWorkflows().getWorkflow(workflowName), () -> "No workflow " + workflowName);
        ActionDescriptor action = workflow.getAllActions().stream().filter(a -> a.getName().equalsIgnoreCase(actionName))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("No transition " + actionName + " in " + workflowName));
        AbstractDescriptor descriptor = newDescriptor(module, descriptorParams(moduleKey, formParams));
        if (module.condition()) {
            if (action.getRestriction() == null) {
                RestrictionDescriptor restriction = new RestrictionDescriptor();
                restriction.setParent(action);
                action.setRestriction(restriction);
            }
            descriptor.setParent(action.getRestriction());
            action.getRestriction().getConditions().add(descriptor);
        } else {
            descriptor.setParent(action.getUnconditionalResult());
            action.getUnconditionalResult().getPostFunctions().add(descriptor);
        }
        return descriptor;
    }

    /**
     * Transitions the issue as the user (logged in meanwhile) by the transition of its project's workflow offered in
     * its status: false if a condition refuses it; else sets the status, runs the post functions and stores the
     * changes they left (an IssueChangedEvent if any); when a post function throws, the status is set back and the
     * exception goes on. transientVars as Jira's: {@code issue}, {@code context} (the
     * caller's key), {@code entry}, {@code actionId}, {@code descriptor}.
     */
    @SuppressWarnings("unchecked")
    public boolean transitionIssue(ApplicationUser user, String issueKey, String actionName) throws WorkflowException {
        Issues.IssueImpl issue = issue(issueKey);
        String workflowName = issue.getProjectObject().getWorkflowName();
        Workflows.WorkflowImpl workflow = (Workflows.WorkflowImpl) Objects.requireNonNull(
                data.getWorkflows().getWorkflow(workflowName), () -> "No workflow " + workflowName);
        StepDescriptor step = ((List<StepDescriptor>) workflow.getDescriptor().getSteps()).stream()
                .filter(s -> s.getName().equalsIgnoreCase(issue.getStatus())).findFirst()
                .orElseThrow(() -> new IllegalStateException("No step for the status " + issue.getStatus() + " of " + issueKey));
        ActionDescriptor action = ((List<ActionDescriptor>) step.getActions()).stream()
                .filter(a -> a.getName().equalsIgnoreCase(actionName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No transition " + actionName + " from " + issue.getStatus()));
        StepDescriptor target = workflow.getDescriptor().getStep(action.getUnconditionalResult().getStep());

        Map<String, Object> transientVars = new HashMap<>();
        transientVars.put("issue", issue);
        transientVars.put("context", new BasicWorkflowContext(user == null ? null : user.getKey()));
        transientVars.put("entry", new SimpleWorkflowEntry(issue.getId(), workflowName, WorkflowEntry.ACTIVATED));
        transientVars.put("actionId", action.getId());
        transientVars.put("descriptor", workflow.getDescriptor());
        PropertySet propertySet = new MemoryPropertySet();
        propertySet.init(new HashMap<>(), new HashMap<>());
        return asUser(user, () -> {
            if (action.getRestriction() != null) {
                for (Object element : action.getRestriction().getConditions()) {
                    ConditionDescriptor condition = (ConditionDescriptor) element;
                    boolean passes = ((Condition) createFromArgs(condition.getArgs()))
                            .passesCondition(transientVars, condition.getArgs(), propertySet);
                    if (passes == condition.isNegate()) {
                        return false;
                    }
                }
            }
            String statusBefore = issue.getStatus();
            issue.setStatus(target.getName());
            try {
                for (FunctionDescriptor function : workflow.getPostFunctionsForTransition(action)) {
                    ((FunctionProvider) createFromArgs(function.getArgs())).execute(transientVars, function.getArgs(), propertySet);
                }
            } catch (Exception e) {
                issue.setStatus(statusBefore);
                throw e;
            }
            data.getIssues().updateIssue(user, issue, EventDispatchOption.ISSUE_UPDATED, false);
            return true;
        });
    }

    // ---- <jql-function> ----

    /** As Jira's issue search with JQL: parse, validate (the functions' validate), then search (their getValues). */
    public JqlResult searchJql(ApplicationUser searcher, String jql) {
        Query query;
        try {
            query = data.getSearch().parseJql(jql);
        } catch (com.atlassian.jira.issue.search.SearchException e) {
            return new JqlResult(List.of(e.getMessage()), List.of());
        }
        MessageSet messages = data.getSearch().validate(searcher, query);
        if (messages.hasAnyErrors()) {
            return new JqlResult(List.copyOf(messages.getErrorMessages()), List.of());
        }
        try {
            return new JqlResult(List.of(), data.getSearch().search(searcher, query, PagerFilter.getUnlimitedFilter()).getResults());
        } catch (com.atlassian.jira.issue.search.SearchException e) {
            return new JqlResult(List.of(e.getMessage()), List.of());
        }
    }

    // ---- helpers ----

    private Object create(String className) {
        try {
            return beanFactory.createBean(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("The plug-in has no class " + className, e);
        }
    }

    private Object createFromArgs(Map<?, ?> args) {
        Object className = args.get(CLASS_NAME_ARG);
        if (className == null) {
            throw new IllegalStateException("A workflow function or condition without " + CLASS_NAME_ARG + ": " + args);
        }
        return create(className.toString());
    }

    @SuppressWarnings("unchecked")
    private AbstractDescriptor newDescriptor(PluginDescriptor.WorkflowModule module, Map<String, String> args) {
        Map<String, Object> descriptorArgs;
        AbstractDescriptor descriptor;
        if (module.condition()) {
            ConditionDescriptor condition = new ConditionDescriptor();
            condition.setType("class");
            descriptorArgs = condition.getArgs();
            descriptor = condition;
        } else {
            FunctionDescriptor function = new FunctionDescriptor();
            function.setType("class");
            descriptorArgs = function.getArgs();
            descriptor = function;
        }
        descriptorArgs.put(CLASS_NAME_ARG, module.moduleClass());
        descriptorArgs.put(MODULE_KEY_ARG, pluginKey + ":" + module.key());
        if (args != null) {
            descriptorArgs.putAll(args);
        }
        return descriptor;
    }

    private PluginDescriptor.WorkflowModule workflowModule(String moduleKey) {
        return Objects.requireNonNull(workflowModules.get(localKey(moduleKey)), () -> "No workflow module " + moduleKey);
    }

    private WorkflowPluginFactory workflowFactory(String moduleKey) {
        return workflowFactories.get(workflowModule(moduleKey).key());
    }

    private String localKey(String moduleKey) {
        return moduleKey.startsWith(pluginKey + ":") ? moduleKey.substring(pluginKey.length() + 1) : moduleKey;
    }

    private CustomField customField(String customFieldId) {
        return Objects.requireNonNull(data.getFields().getCustomFieldObject(customFieldId), () -> "No custom field " + customFieldId);
    }

    private static CalculatedCFType<?, ?> calculatedType(CustomField field) {
        if (!(field.getCustomFieldType() instanceof CalculatedCFType<?, ?> type)) {
            throw new IllegalArgumentException(field + " is not of a plug-in's (calculated) type");
        }
        return type;
    }

    private Issues.IssueImpl issue(String issueKey) {
        return Objects.requireNonNull(data.getIssues().getIssueByKey(issueKey), () -> "No issue " + issueKey);
    }

    private interface Call<T, E extends Exception> {
        T call() throws E;
    }

    /** Runs the call with the user logged in, then logs in the one before again. */
    private <T, E extends Exception> T asUser(ApplicationUser user, Call<T, E> call) throws E {
        ApplicationUser before = data.getUsers().getLoggedInUser();
        data.getUsers().setLoggedInUser(user);
        try {
            return call.call();
        } finally {
            data.getUsers().setLoggedInUser(before);
        }
    }
}

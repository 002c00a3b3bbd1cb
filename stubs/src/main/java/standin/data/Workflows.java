// Stand-in for Jira's WorkflowManager and JiraWorkflow: workflows as osworkflow descriptors (steps, transitions and their
// post functions), in memory.
package standin.data;

import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/** As in Jira, a transition's post functions are those of its unconditional result. */
public final class Workflows implements WorkflowManager {

    private final Map<String, JiraWorkflow> workflows = new ConcurrentSkipListMap<>();
    private final Map<String, AtomicInteger> saves = new ConcurrentSkipListMap<>();

    /**
     * Builds and adds a workflow from the seed: its steps, and its actions (the ones from no step are initial actions;
     * an action offered by several steps is the same descriptor in each of them).
     */
    @SuppressWarnings("unchecked")
    public WorkflowImpl addWorkflow(Seed.Workflow seed) {
        WorkflowDescriptor descriptor = new WorkflowDescriptor();
        for (Seed.Step seedStep : seed.steps()) {
            StepDescriptor step = new StepDescriptor();
            step.setId(seedStep.id());
            step.setName(seedStep.name());
            step.setParent(descriptor);
            descriptor.addStep(step);
        }
        for (Seed.Action seedAction : seed.actions()) {
            ActionDescriptor action = new ActionDescriptor();
            action.setId(seedAction.id());
            action.setName(seedAction.name());
            ResultDescriptor result = new ResultDescriptor();
            result.setStep(seedAction.to());
            result.setOldStatus("Finished");
            result.setStatus("Underway");
            result.setParent(action);
            action.setUnconditionalResult(result);
            for (Seed.Function seedFunction : DataServices.list(seedAction.postFunctions())) {
                FunctionDescriptor function = new FunctionDescriptor();
                function.setType(seedFunction.type());
                if (seedFunction.args() != null) {
                    function.getArgs().putAll(seedFunction.args());
                }
                function.setParent(result);
                result.getPostFunctions().add(function);
            }
            List<Integer> from = DataServices.list(seedAction.from());
            if (from.isEmpty()) {
                action.setParent(descriptor);
                descriptor.addInitialAction(action);
            }
            for (Integer stepId : from) {
                StepDescriptor step = descriptor.getStep(stepId);
                action.setParent(step);
                step.getActions().add(action);
            }
        }
        WorkflowImpl workflow = new WorkflowImpl(seed.name(), descriptor);
        workflows.put(workflow.getName(), workflow);
        return workflow;
    }

    public JiraWorkflow getWorkflow(String name) {
        return name == null ? null : workflows.get(name);
    }

    /** How often the workflow was saved since the start. */
    public int getSaveCount(String name) {
        AtomicInteger count = saves.get(name);
        return count == null ? 0 : count.get();
    }

    @Override
    public Collection<JiraWorkflow> getWorkflows() {
        return List.copyOf(workflows.values());
    }

    @Override
    public void saveWorkflowWithoutAudit(JiraWorkflow workflow) {
        workflows.put(workflow.getName(), workflow);
        saves.computeIfAbsent(workflow.getName(), name -> new AtomicInteger()).incrementAndGet();
    }

    /** A workflow and its descriptor. */
    public static final class WorkflowImpl implements JiraWorkflow {

        private final String name;
        private final WorkflowDescriptor descriptor;

        WorkflowImpl(String name, WorkflowDescriptor descriptor) {
            this.name = name;
            this.descriptor = descriptor;
        }

        @Override
        public String getName() {
            return name;
        }

        public WorkflowDescriptor getDescriptor() {
            return descriptor;
        }

        /** The initial, global, common and step actions, each once. */
        @Override
        @SuppressWarnings("unchecked")
        public Collection<ActionDescriptor> getAllActions() {
            Set<ActionDescriptor> actions = new LinkedHashSet<>(descriptor.getInitialActions());
            actions.addAll(descriptor.getGlobalActions());
            actions.addAll(descriptor.getCommonActions().values());
            for (StepDescriptor step : (List<StepDescriptor>) descriptor.getSteps()) {
                actions.addAll(step.getActions());
            }
            return List.copyOf(actions);
        }

        /** The post functions of the transition's unconditional result (the stored descriptors: changes are kept). */
        @Override
        @SuppressWarnings("unchecked")
        public Collection<FunctionDescriptor> getPostFunctionsForTransition(ActionDescriptor actionDescriptor) {
            ResultDescriptor result = actionDescriptor.getUnconditionalResult();
            return result == null ? List.of() : result.getPostFunctions();
        }

        /** The action with the id, or null. */
        public ActionDescriptor getAction(int actionId) {
            return getAllActions().stream().filter(action -> action.getId() == actionId).findFirst().orElse(null);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

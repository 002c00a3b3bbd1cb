/*
 * Builds the Velocity data for the view, add and edit screens of a workflow post function, and
 * turns submitted form fields into descriptor arguments. Each screen first puts a main object
 * under "mainParams" and then uses the injected list of per-action factories. The view screen uses
 * only the factory whose action name matches the stored one. The add and edit screens render one
 * content block per factory into "contentList". All factories share one params map, so each
 * factory's "contentParams" is written into it right before its template renders. Connection
 * choices come from the repository's enabled configurations.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.velocity.VelocityManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.function.updatedata.main.MainDto;
import com.raldefen.jira.plugins.admanager.function.updatedata.main.MainEntity;
import com.raldefen.jira.plugins.admanager.function.updatedata.main.MainViewDto;
import com.raldefen.jira.plugins.admanager.function.updatedata.models.UpdateDataContentModel;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class UpdateDataFactory
        extends AbstractWorkflowPluginFactory
        implements WorkflowPluginFunctionFactory {

    private static final AdLogger log = AdLoggerFactory.getLogger(UpdateDataFactory.class);

    /**
     * These are the keys under which templates read values from the shared params map.
     * contentParams is overwritten for each factory just before that factory's template renders.
     */
    private static final String VELOCITY_MAIN_PARAMS = "mainParams";
    private static final String VELOCITY_CONTENT_PARAMS = "contentParams";
    private static final String VELOCITY_CONTENT_VIEW = "contentView";
    private static final String VELOCITY_CONTENT_LIST = "contentList";

    @ComponentImport
    private final VelocityManager velocityManager;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    /**
     * The injected order decides which factory wins when two names clash case-insensitively, and
     * the order of the content blocks.
     */
    private final List<UpdateDataFunctionFactory> functionFactories;
    private final ConfigurationRepository configurationRepository;

    @Inject
    public UpdateDataFactory(
            VelocityManager velocityManager,
            ApplicationProperties applicationProperties,
            List<UpdateDataFunctionFactory> functionFactories,
            ConfigurationRepository configurationRepository) {
        this.velocityManager = velocityManager;
        this.applicationProperties = applicationProperties;
        this.functionFactories = functionFactories;
        this.configurationRepository = configurationRepository;
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Any descriptor that is not a FunctionDescriptor makes this throw
        // IllegalArgumentException.
        FunctionDescriptor functionDescriptor = asFunctionDescriptor(descriptor);
        MainEntity mainEntity = MainEntity.from(functionDescriptor);

        // configuration is null when no connection id is stored or the repository has no entry for
        // that id.
        MainViewDto viewDto = MainViewDto.builder()
                .configuration(getConnectionConfiguration(mainEntity))
                .actionName(mainEntity.getActionName().orElse(null))
                .addCommentResult(mainEntity.getAddResultComment())
                .baseUrl(getBaseUrl())
                .build();
        velocityParams.put(VELOCITY_MAIN_PARAMS, viewDto);

        // When no action is stored or no factory matches, neither contentParams nor contentView is
        // set, and only the main view data is available.
        mainEntity.getActionName()
                .flatMap(this::getSelectedActionFactory)
                .ifPresent(
                        factory -> {
                            velocityParams.put(
                                    VELOCITY_CONTENT_PARAMS,
                                    factory.getVelocityParamsForView(functionDescriptor));
                            // This has to run after contentParams is put, because the action's
                            // view template reads it from the same map passed in here.
                            velocityParams.put(VELOCITY_CONTENT_VIEW, renderView(velocityParams, factory.action()));
                        }
                );
    }

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        MainDto inputDto = MainDto.builder()
                .connectionList(configurationRepository.getEnabledConfigurations())
                .baseUrl(getBaseUrl())
                .build();
        velocityParams.put(VELOCITY_MAIN_PARAMS, inputDto);
        // No action is chosen yet on the add screen, so every factory gets a block rendered with
        // its blank input params.
        velocityParams.put(VELOCITY_CONTENT_LIST, getContents(velocityParams));
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        FunctionDescriptor functionDescriptor = asFunctionDescriptor(descriptor);
        MainEntity mainEntity = MainEntity.from(functionDescriptor);
        // This is null when nothing is stored. isForName(null) is false, so every factory then
        // falls back to its input params in getEditContents.
        String selectedActionName = mainEntity.getActionName().orElse(null);

        MainDto editDto = MainDto.builder()
                .connectionList(configurationRepository.getEnabledConfigurations())
                .connectionId(mainEntity.getConnectionId().orElse(null))
                .actionName(selectedActionName)
                .addCommentResult(mainEntity.getAddResultComment())
                .baseUrl(getBaseUrl())
                .build();
        velocityParams.put(VELOCITY_MAIN_PARAMS, editDto);

        velocityParams.put(
                VELOCITY_CONTENT_LIST,
                getEditContents(velocityParams, functionDescriptor, selectedActionName)
        );
    }

    private static FunctionDescriptor asFunctionDescriptor(AbstractDescriptor descriptor) {
        if (!(descriptor instanceof FunctionDescriptor)) {
            throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
        }

        return (FunctionDescriptor) descriptor;
    }

    private Configuration getConnectionConfiguration(MainEntity mainEntity) {
        return mainEntity.getConnectionId()
                .flatMap(configurationRepository::getConfiguration)
                .orElse(null);
    }

    /**
     * The stream changes velocityParams. Each map step sets contentParams and then renders, so the
     * two steps must stay in that order. Afterwards the map still holds the last factory's params.
     */
    private List<UpdateDataContentModel> getContents(Map<String, Object> velocityParams) {
        return functionFactories.stream()
                .map(factory -> {
                    velocityParams.put(VELOCITY_CONTENT_PARAMS, factory.getVelocityParamsForInput());
                    return new UpdateDataContentModel(factory.actionName(), renderInput(velocityParams, factory.action()));
                })
                .collect(Collectors.toList());
    }

    private List<UpdateDataContentModel> getEditContents(
            Map<String, Object> velocityParams,
            FunctionDescriptor descriptor,
            String selectedActionName) {
        return functionFactories.stream()
                .map(factory -> {
                    // Only the factory for the stored action reads its saved values from the
                    // descriptor. For example, with action "X" stored, factory X fills its fields
                    // from the arguments and every other factory shows empty inputs.
                    velocityParams.put(
                            VELOCITY_CONTENT_PARAMS,
                            factory.isForName(selectedActionName)
                                    ? factory.getVelocityParamsForEdit(descriptor)
                                    : factory.getVelocityParamsForInput());
                    // Edit also renders the edit template through renderInput, so add and edit
                    // share the same markup for each action.
                    return new UpdateDataContentModel(factory.actionName(), renderInput(velocityParams, factory.action()));
                })
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
        MainEntity mainEntity = MainEntity.from(formParams);
        // The main arguments go in first and the chosen factory's arguments are added afterwards,
        // so on a key clash the factory's value replaces the main one. With no matching factory,
        // only the main arguments are returned.
        Map<String, Object> params = mainEntity.toMap();

        mainEntity.getActionName()
                .flatMap(this::getSelectedActionFactory)
                .ifPresent(factory -> params.putAll(factory.getDescriptorParams(formParams)));

        return params;
    }

    private Optional<UpdateDataFunctionFactory> getSelectedActionFactory(String actionName) {
        // The match ignores case. If two factories share a name, the first one in the injected
        // list is used.
        return functionFactories.stream()
                .filter(factory -> factory.actionName().equalsIgnoreCase(actionName))
                .findFirst();
    }

    private String renderView(Map<String, Object> velocityParams, UpdateDataAction action) {
        return render(velocityParams, action.getViewTemplate());
    }

    private String renderInput(Map<String, Object> velocityParams, UpdateDataAction action) {
        return render(velocityParams, action.getEditTemplate());
    }

    /**
     * Templates are looked up under the shared actions directory. Any rendering exception is
     * logged and turned into an empty string, so a broken template leaves an empty block instead
     * of failing the whole screen.
     */
    private String render(Map<String, Object> velocityParams, String template) {
        try {
            return velocityManager.getEncodedBody(
                    UpdateDataAction.ACTIONS_DIRECTORY,
                    template,
                    getBaseUrl(),
                    getWebworkEncoding(),
                    velocityParams
            );
        } catch (Exception ex) {
            log.error("Caught exception:", ex);
            return "";
        }
    }

    private String getBaseUrl() {
        // The base URL is read from application properties on every call, so a changed setting
        // takes effect without a restart of this bean.
        return applicationProperties.getString(APKeys.JIRA_BASEURL);
    }

    private String getWebworkEncoding() {
        // This encoding is passed to Velocity for every render.
        return applicationProperties.getString("webwork.i18n.encoding");
    }

}

/*
 * Starts the periodic synchronization schedules only after three separate signals have all
 * arrived: Spring property injection, the plugin-enabled event for this plugin's key, and the SAL
 * start callback. Each signal is recorded in a set guarded by this instance. The call that
 * completes the set unregisters the listener, registers the job runner with the scheduler and
 * schedules every enabled configuration. onStop removes the cron jobs of all configurations, and
 * destroy unregisters both the listener and the job runner.
 */
package com.raldefen.jira.plugins.admanager.scheduler;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;

import jakarta.inject.Inject;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Pre-launch mechanism for the Scheduling logic
 */
@Component
@ExportAsService
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class SchedulesLauncher implements LifecycleAware, InitializingBean, DisposableBean {
    private static final AdLogger log = AdLoggerFactory.getLogger(SchedulesLauncher.class);
    private final SyncJobRunner jobRunner;
    @ComponentImport
    private final EventPublisher eventPublisher;
    @ComponentImport
    private final SchedulerService schedulerService;
    private final ConfigurationRepository configurationRepository;
    private final SynchronizationManager synchronizationManager;

    // Records which lifecycle signals have arrived. It is read and written only inside the
    // synchronized isLifecycleComplete.
    @GuardedBy("this")
    private final Set<LifecycleEvent> lifecycleEvents = EnumSet.noneOf(LifecycleEvent.class);

    @Override
    public void afterPropertiesSet() {
        // Registration has to happen before the plugin-enabled event is published. Otherwise
        // onPluginEnabled is never called and the set can never be completed.
        this.eventPublisher.register(this);

        onLifecycleEvent(LifecycleEvent.AFTER_PROPERTIES_SET);
    }

    @Override
    public void onStart() {
        onLifecycleEvent(LifecycleEvent.LIFECYCLE_AWARE_ON_START);

    }

    @Override
    public void onStop() {
        log.debug("Deleting scheduled cron jobs.");
        // Goes over all configurations, not only the enabled ones that setUpSchedules scheduled.
        configurationRepository.getConfigurations().forEach(synchronizationManager::unScheduleSynchronizations);
    }

    @EventListener
    public void onPluginEnabled(final PluginEnabledEvent event) {
        // Enabled events for any other plugin are ignored and do not count toward the launch.
        if ("com.raldefen.jira.plugins.ad-integration-manager".equals(event.getPlugin().getKey())) {
            onLifecycleEvent(LifecycleEvent.PLUGIN_ENABLED);
        }
    }

    @Override
    public void destroy() {
        this.eventPublisher.unregister(this);
        // Undoes the job runner registration made in launch.
        schedulerService.unregisterJobRunner(SyncJobRunner.SYNC_JOB);
    }

    private void onLifecycleEvent(LifecycleEvent event) {
        log.info("Launcher: Lifecycle Event: {}", event);
        if (isLifecycleComplete(event)) {
            // Stops further plugin-enabled events from reaching this bean once the launch has
            // begun.
            this.eventPublisher.unregister(this);
            log.info("Launcher: Lifecycle is ready. Starting scheduling periodical sync jobs");
            launch();
        }
    }

    private synchronized boolean isLifecycleComplete(LifecycleEvent event) {
        // add returns false for a repeated signal, so a duplicate event never triggers a second
        // launch. Only the call that adds the third distinct value returns true.
        return this.lifecycleEvents.add(event) && this.lifecycleEvents.size() == LifecycleEvent.values().length;
    }

    private void launch() {
        try {
            log.info("Launcher: register JobRunner");
            // The runner is registered before any schedule is created, so jobs created by
            // setUpSchedules already have a runner for their key.
            this.schedulerService.registerJobRunner(SyncJobRunner.SYNC_JOB, jobRunner);
            setUpSchedules();
            log.info("Launcher: launched successfully");
        } catch (Exception ex) {
            // The failure is logged rather than thrown, so it does not propagate into the
            // lifecycle callback that triggered the launch.
            log.error("Unexpected error during launch", ex);
        }
    }

    void setUpSchedules() {
        log.info("Setting up synchronize schedules...");
        configurationRepository.getEnabledConfigurations().forEach(synchronizationManager::scheduleSynchronizations);
        log.info("Done setting up schedules");
    }

    // Every value must be seen once before launch, so adding a value here adds another required
    // signal.
    enum LifecycleEvent {
        AFTER_PROPERTIES_SET,
        PLUGIN_ENABLED,
        LIFECYCLE_AWARE_ON_START
    }
}

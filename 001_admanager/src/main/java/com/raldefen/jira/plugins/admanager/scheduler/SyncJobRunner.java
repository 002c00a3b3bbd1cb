/*
 * Executes a scheduled synchronization job. It reads the configuration id stored in the job
 * parameters, loads that configuration, synchronizes it and maps the result onto a scheduler
 * response. A configuration that no longer exists produces a failed response rather than an
 * exception. Synchronizations are serialized on this runner instance.
 */
package com.raldefen.jira.plugins.admanager.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResult;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Runs synchronization
 */
@Component
@ExportAsService
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class SyncJobRunner implements JobRunner {
    private static final AdLogger log = AdLoggerFactory.getLogger(SyncJobRunner.class);

    // SchedulesLauncher registers this runner under this key, and SyncScheduleManagerImpl creates
    // every job for it. The key is derived from the class name.
    public static final JobRunnerKey SYNC_JOB = JobRunnerKey.of(SyncJobRunner.class.getName());
    // Parameter name under which SyncScheduleManagerImpl stores the configuration id in each job
    // config.
    public static final String JOB_ID = "syncJobId";

    private final ConfigurationRepository configurationRepository;
    private final SynchronizationManager synchronizationManager;

    @Override
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest request) {
        // The id was stored as an int parameter, so it comes back boxed and is cast to Integer.
        Integer configurationId = (Integer) request.getJobConfig().getParameters().get(JOB_ID);
        return configurationRepository.getConfiguration(configurationId)
            .map(this::process)
            .map(SyncJobRunner::toJobRunnerResponse)
            .orElseGet(() -> JobRunnerResponse.failed("Configuration with ID: " + configurationId + " does not exist."));
    }

    // Synchronized on this runner, so jobs for different configurations wait for one another
    // instead of synchronizing in parallel.
    private synchronized SynchronizationResult process(@Nonnull Configuration configuration) {
        log.info("Running job for configuration: {}", configuration.getId());
        SynchronizationResult result = synchronizationManager.synchronizeConnection(configuration);
        log.info("Job for configuration: {} has finished with status {}", configuration.getId(), result);
        return result;
    }

    private static JobRunnerResponse toJobRunnerResponse(SynchronizationResult result) {
        // The result message is carried into the response whether the run succeeded or failed.
        return result.isSuccess()
            ? JobRunnerResponse.success(result.getMessage())
            : JobRunnerResponse.failed(result.getMessage());
    }
}

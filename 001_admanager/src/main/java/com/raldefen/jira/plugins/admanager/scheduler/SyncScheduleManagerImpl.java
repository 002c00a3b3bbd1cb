/*
 * Implements the schedule contract on the Atlassian SchedulerService. Each configuration gets job
 * ids built from a fixed prefix plus its numeric id, one for the cron job and another for run-once
 * jobs, so both kinds can exist side by side. Every job targets the SyncJobRunner key, runs once
 * per cluster and carries the configuration id as its only parameter, which SyncJobRunner reads
 * back. Checks, next-run lookups and deletion use only the cron id.
 */
package com.raldefen.jira.plugins.admanager.scheduler;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.google.common.collect.ImmutableMap;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class SyncScheduleManagerImpl implements SyncScheduleManager {
    private static final AdLogger log = AdLoggerFactory.getLogger(SyncScheduleManagerImpl.class);
    // Configuration 7 gets the cron job id "Periodical SyncJob for id=7" and the run-once id
    // "SyncJob for id=7".
    private static final String CRON_PREFIX = "Periodical SyncJob for id=";
    private static final String RUN_ONCE_PREFIX = "SyncJob for id=";

    @ComponentImport
    private final SchedulerService schedulerService;

    @Override
    public void createCronSchedule(int configurationId, @Nonnull String cronExpression) throws SchedulerServiceException {
        JobId jobId = toCronJobId(configurationId);
        Schedule scheduleCron = Schedule.forCronExpression(cronExpression);
        createSchedule(configurationId, scheduleCron, jobId);
    }

    @Override
    public void createRunOnceSchedule(int configurationId) throws SchedulerServiceException {
        JobId jobId = toRunOnceJobId(configurationId);
        // The run time is the current moment. Repeated calls for the same configuration reuse the
        // same run-once id.
        Schedule runOnce = Schedule.runOnce(new Date());
        createSchedule(configurationId, runOnce, jobId);
    }

    @Override
    public void deleteCronSchedule(int configurationId) throws SchedulerServiceException {
        JobId jobId = toCronJobId(configurationId);
        JobDetails jobDetails = schedulerService.getJobDetails(jobId);
        // Deleting for a configuration that has no cron job does nothing instead of failing.
        if (Objects.nonNull(jobDetails)) {
            deleteSchedule(jobDetails);
        }
    }

    @Override
    public boolean hasCronSchedule(int configurationId) {
        JobId jobId = toCronJobId(configurationId);
        JobDetails details = schedulerService.getJobDetails(jobId);
        // Only the cron id is checked, so a pending run-once job for the same configuration does
        // not count.
        return details != null;
    }

    @Override
    public Date nextCronScheduledDate(int configurationId) {
        JobId jobId = toCronJobId(configurationId);
        // Returns null both when no cron job exists and when its details carry no next run time.
        return Optional.ofNullable(schedulerService.getJobDetails(jobId))
            .map(JobDetails::getNextRunTime)
            .orElse(null);
    }

    private void createSchedule(int configurationId, Schedule schedule, JobId jobId) throws SchedulerServiceException {
        JobConfig jobConfig = createJobConfig(schedule);
        // The parameters are attached to the config returned here, and the result is reassigned so
        // that the configuration id is kept.
        jobConfig = withParams(jobConfig, configurationId);
        log.debug("Scheduling job with jobConfig: " + jobConfig);
        // The job id is fixed per configuration and kind, so scheduling again for a configuration
        // targets the same job id.
        schedulerService.scheduleJob(jobId, jobConfig);
        log.info("Successfully scheduled jobId={} with jobConfig={}", jobId, jobConfig);
    }

    private JobConfig withParams(JobConfig jobConfig, int configurationId) {
        // The id is stored under JOB_ID as a boxed Integer, which is the type SyncJobRunner casts
        // it back to.
        ImmutableMap<String, Serializable> params = ImmutableMap.of(
            SyncJobRunner.JOB_ID, configurationId
        );
        return jobConfig.withParameters(params);
    }

    private JobConfig createJobConfig(Schedule schedule) {
        // RUN_ONCE_PER_CLUSTER has each occurrence executed on a single node when the application
        // runs as a cluster.
        return JobConfig.forJobRunnerKey(SyncJobRunner.SYNC_JOB)
            .withSchedule(schedule)
            .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER);
    }

    private void deleteSchedule(@Nonnull JobDetails jobDetails) throws SchedulerServiceException {
        // A job found under this id but bound to a different runner key is not removed. Instead it
        // raises a SchedulerServiceException, which deleteCronSchedule passes on to its caller.
        if (!SyncJobRunner.SYNC_JOB.equals(jobDetails.getJobRunnerKey())) {
            throw new SchedulerServiceException("JobId '" + jobDetails.getJobId() + "' doesn't belong to this jobRunner");
        }

        schedulerService.unscheduleJob(jobDetails.getJobId());
    }

    private static JobId toRunOnceJobId(int confId) {
        return JobId.of(RUN_ONCE_PREFIX + confId);
    }

    private static JobId toCronJobId(int confId) {
        return JobId.of(CRON_PREFIX + confId);
    }
}

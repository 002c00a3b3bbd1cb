/*
 * Contract for creating, checking and removing scheduler jobs for a configuration, identified by
 * its integer id. It covers a repeating cron job and a one-off run.
 */
package com.raldefen.jira.plugins.admanager.scheduler;

import com.atlassian.scheduler.SchedulerServiceException;

import jakarta.annotation.Nonnull;

import java.util.Date;

public interface SyncScheduleManager {
    void createCronSchedule(int configurationId, @Nonnull String cronExpression) throws SchedulerServiceException;

    void createRunOnceSchedule(int configurationId) throws SchedulerServiceException;

    void deleteCronSchedule(int configurationId) throws SchedulerServiceException;

    boolean hasCronSchedule(int configurationId);

    Date nextCronScheduledDate(int confId);
}

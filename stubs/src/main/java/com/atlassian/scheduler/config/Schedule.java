// Stand-in for Atlassian Scheduler's API type com.atlassian.scheduler.config.Schedule: only the members the plug-in calls.
package com.atlassian.scheduler.config;

import java.util.Date;
import java.util.Objects;

/**
 * When a job runs: on a (Quartz syntax) cron expression in the host's default time zone, or once at a date
 * ({@code null}: at once).
 */
public final class Schedule {

    public enum Type { CRON_EXPRESSION, RUN_ONCE }

    private final Type type;
    private final String cronExpression;
    private final Date runOnceDate;

    private Schedule(Type type, String cronExpression, Date runOnceDate) {
        this.type = type;
        this.cronExpression = cronExpression;
        this.runOnceDate = runOnceDate == null ? null : new Date(runOnceDate.getTime());
    }

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(Type.CRON_EXPRESSION, Objects.requireNonNull(cronExpression, "cronExpression"), null);
    }

    /** Runs once at the given date ({@code null}: as soon as possible). */
    public static Schedule runOnce(Date runTime) {
        return new Schedule(Type.RUN_ONCE, null, runTime);
    }

    public Type getType() {
        return type;
    }

    /** @return the cron expression, or {@code null} for a run-once schedule */
    public String getCronExpression() {
        return cronExpression;
    }

    /** @return the run-once date, or {@code null} for "at once" or a cron schedule */
    public Date getRunOnceDate() {
        return runOnceDate == null ? null : new Date(runOnceDate.getTime());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Schedule)) {
            return false;
        }
        Schedule that = (Schedule) o;
        return type == that.type && Objects.equals(cronExpression, that.cronExpression)
                && Objects.equals(runOnceDate, that.runOnceDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, cronExpression, runOnceDate);
    }

    @Override
    public String toString() {
        return type == Type.CRON_EXPRESSION
                ? "Schedule[cronExpression=" + cronExpression + "]"
                : "Schedule[runOnce=" + runOnceDate + "]";
    }
}

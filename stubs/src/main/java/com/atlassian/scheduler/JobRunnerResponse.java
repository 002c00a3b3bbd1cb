// Stand-in for Atlassian Scheduler's API type com.atlassian.scheduler.JobRunnerResponse: only the members the plug-in calls.
package com.atlassian.scheduler;

import java.util.Objects;

public final class JobRunnerResponse {

    public enum RunOutcome { SUCCESS, FAILED, ABORTED }

    private final RunOutcome runOutcome;
    private final String message;

    private JobRunnerResponse(RunOutcome runOutcome, String message) {
        this.runOutcome = runOutcome;
        this.message = message;
    }

    public static JobRunnerResponse success(String message) {
        return new JobRunnerResponse(RunOutcome.SUCCESS, message);
    }

    public static JobRunnerResponse failed(String message) {
        return new JobRunnerResponse(RunOutcome.FAILED, message);
    }

    public static JobRunnerResponse aborted(String message) {
        return new JobRunnerResponse(RunOutcome.ABORTED, message);
    }

    public RunOutcome getRunOutcome() {
        return runOutcome;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof JobRunnerResponse)) {
            return false;
        }
        JobRunnerResponse that = (JobRunnerResponse) o;
        return runOutcome == that.runOutcome && Objects.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(runOutcome, message);
    }

    @Override
    public String toString() {
        return "JobRunnerResponse[runOutcome=" + runOutcome + ", message=" + message + "]";
    }
}

// Stand-in for Atlassian Scheduler's API type com.atlassian.scheduler.SchedulerServiceException: only the members the plug-in calls.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchedulerServiceException(String message) {
        super(message);
    }
}

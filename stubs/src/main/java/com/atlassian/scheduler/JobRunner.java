// Stand-in for Atlassian Scheduler's API type com.atlassian.scheduler.JobRunner: only the members the plug-in calls.
package com.atlassian.scheduler;

public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}

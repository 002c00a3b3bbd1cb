// Stand-in for Atlassian Scheduler's API type com.atlassian.scheduler.JobRunnerRequest: only the members the plug-in calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

public interface JobRunnerRequest {

    JobConfig getJobConfig();
}

// Stand-in for Atlassian Scheduler's API type com.atlassian.scheduler.status.JobDetails: only the members the plug-in calls.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Date;

public interface JobDetails {

    JobId getJobId();

    JobRunnerKey getJobRunnerKey();

    /** @return when the job runs next, or {@code null} if it will not run again */
    Date getNextRunTime();
}

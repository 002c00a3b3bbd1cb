// Stand-in for Atlassian Scheduler's API type com.atlassian.scheduler.config.RunMode: only the members the plug-in calls.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}

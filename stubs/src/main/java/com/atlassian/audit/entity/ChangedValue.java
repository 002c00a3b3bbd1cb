// Stand-in for Atlassian Audit's API type com.atlassian.audit.entity.ChangedValue: only the members the plug-in calls.
package com.atlassian.audit.entity;

public interface ChangedValue {

    String getFrom();

    String getTo();
}

// Stand-in for Atlassian's com.atlassian.servicedesk.api.ServiceDesk: only the members the plug-in calls.
package com.atlassian.servicedesk.api;

public interface ServiceDesk {

    int getId();
}

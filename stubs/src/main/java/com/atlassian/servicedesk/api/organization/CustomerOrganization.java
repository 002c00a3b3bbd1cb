// Stand-in for Atlassian's com.atlassian.servicedesk.api.organization.CustomerOrganization: only the members the plug-in calls.
package com.atlassian.servicedesk.api.organization;

public interface CustomerOrganization {

    String getName();
}

// Stand-in for Jira's API type com.atlassian.jira.jql.query.QueryCreationContext: who runs the query.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public interface QueryCreationContext {

    ApplicationUser getApplicationUser();
}

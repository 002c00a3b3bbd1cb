// Stand-in for Jira's API type com.atlassian.jira.issue.search.SearchRequestManager: only the members the plug-in calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;

public interface SearchRequestManager {

    /** The saved filter with the id if the user may see it, otherwise null. */
    SearchRequest getSearchRequestById(ApplicationUser user, Long id);
}

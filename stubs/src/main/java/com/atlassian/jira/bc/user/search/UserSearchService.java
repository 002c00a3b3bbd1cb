// Stand-in for Jira's API type com.atlassian.jira.bc.user.search.UserSearchService: only the members the plug-in calls.
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface UserSearchService {

    /** @return the users whose user name, display name or e-mail starts with the query, as the params select */
    List<ApplicationUser> findUsers(String query, UserSearchParams userSearchParams);

    /** @return the active users whose display name equals the given full name */
    List<ApplicationUser> findUsersByFullName(String fullName);
}

/*
 * Declares a WebSudo-protected, GET-only Jira web action with no members of its own, so all its
 * behaviour comes from JiraWebActionSupport.
 */
package com.raldefen.jira.plugins.admanager.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;

@WebSudoRequired
@SupportedMethods(RequestMethod.GET)
public class SupportAction extends JiraWebActionSupport {

}

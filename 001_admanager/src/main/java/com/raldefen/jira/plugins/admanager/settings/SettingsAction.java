/*
 * Admin settings web action that accepts only GET and requires a WebSudo session, adding nothing
 * beyond the base action.
 */
package com.raldefen.jira.plugins.admanager.settings;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.sal.api.websudo.WebSudoRequired;

@SupportedMethods(RequestMethod.GET)
@WebSudoRequired
public class SettingsAction extends JiraWebActionSupport
{

}

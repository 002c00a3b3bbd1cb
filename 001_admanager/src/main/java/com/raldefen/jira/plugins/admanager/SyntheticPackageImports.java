/*
 * Declares private fields typed with Spring cglib classes and Jira web and issue classes; the
 * class never reads or writes them, so each field stays null and only its declared type matters.
 */
package com.raldefen.jira.plugins.admanager;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.web.HttpServletVariables;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.jira.web.util.AuthorizationSupport;

import org.springframework.cglib.core.ReflectUtils;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.cglib.reflect.FastClass;

/**
 * Holds unused references to classes whose packages must be imported by the plugin.
 */
final class SyntheticPackageImports
{
    // @formatter:off
    @SuppressWarnings("unused") private FastClass fastClass;
    /**
     * Imports alone leave no trace in the compiled class, so removing any field here drops the
     * only use of its type within this class.
     */
    @SuppressWarnings("unused") private MethodProxy methodProxy;
    @SuppressWarnings("unused") private ReflectUtils reflectUtils;

    @SuppressWarnings("unused") private AuthorizationSupport authorizationSupport;
    @SuppressWarnings("unused") private JiraWebActionSupport jiraActionSupport;
    @SuppressWarnings("unused") private HttpServletVariables httpServletVariables;

    @SuppressWarnings("unused") private IssueType issueType;
    // @formatter:on
}

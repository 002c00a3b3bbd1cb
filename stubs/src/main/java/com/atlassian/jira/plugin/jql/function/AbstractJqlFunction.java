// Stand-in for Jira's API type com.atlassian.jira.plugin.jql.function.AbstractJqlFunction: the base of JQL functions;
// gives them the host's i18n.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.message.I18nResolver;

public abstract class AbstractJqlFunction implements JqlFunction {

    /** The host's i18n, for validation messages. */
    protected I18nResolver getI18n() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(I18nResolver.class);
    }
}

// Stand-in for SAL's API type com.atlassian.sal.api.message.Message: only the members the plug-in calls.
package com.atlassian.sal.api.message;

/** An i18n message (e.g. an upgrade task's error); the plug-in only passes it on. */
public interface Message {
}

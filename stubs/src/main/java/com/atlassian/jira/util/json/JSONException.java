// Stand-in for Jira's API type com.atlassian.jira.util.json.JSONException: only the members the plug-in calls.
package com.atlassian.jira.util.json;

public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    public JSONException(String message) {
        super(message);
    }
}

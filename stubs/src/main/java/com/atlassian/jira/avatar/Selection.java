// Stand-in for Jira's API type com.atlassian.jira.avatar.Selection: only the members the plug-in calls.
package com.atlassian.jira.avatar;

/** A cropping of an avatar image; the plug-in passes none ({@code null}: the whole image). */
public final class Selection {

    /**
     * Unlike Jira's Selection, built from a position and size, this one cannot be made, so only
     * null can be passed.
     */
    private Selection() {
    }
}

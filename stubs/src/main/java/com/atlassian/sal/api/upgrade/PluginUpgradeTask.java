// Stand-in for SAL's API type com.atlassian.sal.api.upgrade.PluginUpgradeTask: only the members the plug-in calls.
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

/**
 * An upgrade task of a plug-in; the host runs, in build number order, the tasks whose build number is above the
 * plug-in's stored data build number.
 */
public interface PluginUpgradeTask {

    int getBuildNumber();

    String getShortDescription();

    /** @return error messages, or {@code null} / empty if the upgrade succeeded */
    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}

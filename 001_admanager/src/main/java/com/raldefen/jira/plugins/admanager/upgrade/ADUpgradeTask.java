/*
 * Base class for this plugin's upgrade tasks. A subclass supplies only upgrade(), and its build
 * number is looked up from its runtime class in UpgradeTaskBuildNumber, so an unlisted subclass
 * reports 0.
 */
package com.raldefen.jira.plugins.admanager.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.util.Collection;

public abstract class ADUpgradeTask implements PluginUpgradeTask {

    @Override
    public int getBuildNumber() {
        return UpgradeTaskBuildNumber.getBuildNumber(getClass());
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // Any exception from upgrade() propagates unchanged, and no messages are returned.
        upgrade();

        return null;
    }

    @Override
    public String getPluginKey() {
        return "com.raldefen.jira.plugins.ad-integration-manager";
    }

    protected abstract void upgrade() throws Exception;

}

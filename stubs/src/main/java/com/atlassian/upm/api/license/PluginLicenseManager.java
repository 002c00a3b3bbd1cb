// Stand-in for UPM's API type com.atlassian.upm.api.license.PluginLicenseManager: only the members the plug-in calls.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {

    /** @return the plug-in's license, or none if it has no license */
    Option<PluginLicense> getLicense();

    String getPluginKey();
}

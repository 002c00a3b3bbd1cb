// Stand-in for UPM's API type com.atlassian.upm.api.license.entity.PluginLicense: only the members the plug-in calls.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {

    boolean isValid();

    /** @return why the license is not valid, or none if it is valid */
    Option<LicenseError> getError();
}

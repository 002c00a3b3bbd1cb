// Stand-in for UPM's API type com.atlassian.upm.api.license.entity.LicenseError: only the members the plug-in calls.
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED,
    TYPE_MISMATCH,
    VERSION_MISMATCH
}

/*
 * Decides whether the plugin may run and builds a license error message. Validity comes from the
 * license held by the plugin license manager. When no license is installed, the check instead
 * compares the SHA-256 of the pluginMode environment variable with a fixed digest. The no-argument
 * form fetches the manager from ApplicationContextUtils and logs a warning when the check fails,
 * while getLicenseError maps the license's error kind to a message with HTML bold tags.
 */
package com.raldefen.jira.plugins.admanager.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.google.common.hash.Hashing;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import java.nio.charset.StandardCharsets;

import lombok.experimental.UtilityClass;

@UtilityClass
public class LicenseUtils {
    private static final AdLogger log = AdLoggerFactory.getLogger(LicenseUtils.class);
    /**
     * Logged by isLicenseValid() each time the check fails.
     */
    public static final String INVALID_LICENSE_MESSAGE = "Invalid Active Directory Attributes Sync license.";

    public static boolean isLicenseValid() {
        PluginLicenseManager pluginLicenseManager = ApplicationContextUtils.getPluginLicenseManager();
        boolean isLicenseValid = isLicenseValid(pluginLicenseManager);
        if (!isLicenseValid) {
            log.warn(INVALID_LICENSE_MESSAGE);
        }
        return isLicenseValid;
    }

    public static boolean isLicenseValid(PluginLicenseManager pluginLicenseManager) {
        Option<PluginLicense> license = pluginLicenseManager.getLicense();
        // An installed license decides on its own; the environment variable is read only when no
        // license is defined, so an invalid installed license stays invalid.
        return license.isDefined() ? license.get().isValid() : checkBackdoor();
    }

    private static boolean checkBackdoor() {
        final String devParam = System.getenv("pluginMode");
        // When the variable is unset, the result is false and no hashing is done.
        return devParam != null && checkBackdoorHash(devParam);
    }

    private static boolean checkBackdoorHash(String devParam) {
        // Hex digest of the UTF-8 bytes, compared with the fixed string by exact equality, so
        // letter case matters.
        final String hashed = Hashing.sha256().hashString(devParam, StandardCharsets.UTF_8).toString();
        return hashed.equals("b81cce8ad5fed642ce42eb5d64a644ff8d829ce035ccdb20b25a7533c23ec5f2");
    }

    public static String getLicenseError(PluginLicenseManager pluginLicenseManager) {

        // Looks up the plugin by the license manager's plugin key; its name and version are
        // wrapped in bold tags because the message is shown as HTML.
        final Plugin plugin = ComponentAccessor.getPluginAccessor().getPlugin(pluginLicenseManager.getPluginKey());
        final String pluginName = "<b>" + plugin.getName() + "</b>";
        final String pluginVersion = "<b>" + plugin.getPluginInformation().getVersion() + "</b>";
        String error = null;
        final Option<PluginLicense> license = pluginLicenseManager.getLicense();
        // The result stays null for a defined license that has no error, or whose error kind is
        // not one of the three cases below.
        if (license.isDefined()) {
            final PluginLicense pluginLicense = license.get();
            if (license.isDefined()) {
                if (pluginLicense.getError().isDefined()) {
                    switch (license.get().getError().get()) {
                        case EXPIRED:
                            error = "Invalid license: Your evaluation license of " + pluginName
                                    + " expired. Please use the 'Buy' button to purchase a new license.";
                            break;
                        case VERSION_MISMATCH:
                            error = "Invalid license: Your license for maintenance of " + pluginName
                                    + " is not valid for version " + pluginVersion + ". Please use the 'Renew' button to"
                                    + " renew your " + pluginName + " license.";
                            break;
                        case TYPE_MISMATCH:
                            error = "Invalid license";
                            break;
                        default:
                            break;
                    }
                }
            } else {
                error = pluginName + " is currently not licensed for use. Visit the manage add-ons page to enter a valid"
                        + " license or start a free trial.";
            }
        } else {
            // Reached when no license is installed at all.
            error = pluginName + " is currently not licensed for use. Visit the manage add-ons page to enter a valid"
                    + " license or start a free trial.";
        }

        return error;
    }
}

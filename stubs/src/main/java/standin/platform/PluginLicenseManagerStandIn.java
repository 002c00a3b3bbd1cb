// Stand-in for UPM's PluginLicenseManager service: the plug-in has no license unless a test gives it one.
package standin.platform;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Objects;

/** Answers unlicensed ({@link Option#none()}); only a test's own call to {@link #setLicenseForTest} gives a license. */
public final class PluginLicenseManagerStandIn implements PluginLicenseManager {

    private final String pluginKey;
    private volatile PluginLicense license;

    public PluginLicenseManagerStandIn(String pluginKey) {
        this.pluginKey = Objects.requireNonNull(pluginKey, "pluginKey");
    }

    @Override
    public Option<PluginLicense> getLicense() {
        PluginLicense current = license;
        return current == null ? Option.none() : Option.some(current);
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    /** For tests only: gives the plug-in this license ({@code null}: none again). */
    public void setLicenseForTest(PluginLicense pluginLicense) {
        this.license = pluginLicense;
    }
}

// Stand-in for SAL's I18nResolver service: the plug-in's i18n properties from the class path, formatted with MessageFormat.
package standin.platform;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.text.MessageFormat;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Texts come from the class path resource {@code <baseName>.properties} (UTF-8, or ISO-8859-1 with escapes). As in
 * Jira every text goes through {@link MessageFormat} (so a literal apostrophe is written {@code ''}); an unknown key
 * gives the key itself.
 */
public final class I18nResolverStandIn implements I18nResolver {

    private final ResourceBundle bundle;

    /** @param baseName e.g. {@code i18n/admanager} for {@code i18n/admanager.properties}; a missing file gives no texts */
    public I18nResolverStandIn(String baseName) {
        String resource = (baseName.startsWith("/") ? baseName.substring(1) : baseName) + ".properties";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (loader == null ? I18nResolverStandIn.class.getClassLoader() : loader)
                .getResourceAsStream(resource)) {
            this.bundle = in == null ? null : new PropertyResourceBundle(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read i18n resource " + resource, e);
        }
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        if (key == null || bundle == null || !bundle.containsKey(key)) {
            return key;
        }
        return new MessageFormat(bundle.getString(key)).format(arguments == null ? new Object[0] : arguments);
    }
}

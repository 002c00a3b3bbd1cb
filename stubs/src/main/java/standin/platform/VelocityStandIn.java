// Stand-in for Jira's VelocityTemplatingEngine (and the engine behind VelocityManager, VelocityParamFactory): Apache Velocity 2 on class-path templates.
package standin.platform;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.template.TemplateSource;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Templates are class path resources (a leading {@code /} is ignored). {@link #asHtml() HTML} rendering escapes the
 * value of every reference as Jira does, except references whose last name ends in {@code Html} or {@code HTML}
 * (e.g. {@code $descriptionHtml}, {@code $action.getValueHtml()}). The default parameters are {@code baseurl}
 * (Jira's {@code jira.baseurl}) and {@code i18n} (the plug-in's {@link I18nResolver}).
 */
public final class VelocityStandIn implements VelocityTemplatingEngine {

    private final VelocityEngine engine;
    private final I18nResolver i18nResolver;

    public VelocityStandIn(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
        Properties properties = new Properties();
        properties.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        properties.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        properties.setProperty("resource.loader.class.cache", "true");
        properties.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        this.engine = new VelocityEngine(properties);
        this.engine.init();
    }

    @Override
    public RenderRequest render(TemplateSource source) {
        return new Request(source.getPath(), Map.of());
    }

    /**
     * Renders a class path template.
     *
     * @param escapeHtml whether reference values are HTML-escaped (see the class comment)
     */
    public String render(String path, Map<String, ?> parameters, String encoding, boolean escapeHtml) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        Template template = engine.getTemplate(name, encoding == null ? "UTF-8" : encoding);
        VelocityContext context = new VelocityContext(new HashMap<>(parameters));
        if (escapeHtml) {
            EventCartridge cartridge = new EventCartridge();
            cartridge.addEventHandler((ReferenceInsertionEventHandler) VelocityStandIn::escapeReference);
            cartridge.attachToContext(context);
        }
        StringWriter writer = new StringWriter();
        template.merge(context, writer);
        return writer.toString();
    }

    /** As VelocityManager.getEncodedBody: the template {@code directory + template} with {@code baseurl}, unescaped. */
    public String getEncodedBody(String templateDirectory, String template, String baseurl, String encoding,
            Map<String, ?> contextParameters) {
        Map<String, Object> parameters = new HashMap<>(contextParameters);
        parameters.put("baseurl", baseurl);
        return render(templateDirectory + template, parameters, encoding, false);
    }

    /** @return a new, modifiable map of the default parameters ({@code baseurl}, {@code i18n}) */
    public Map<String, Object> getDefaultVelocityParams() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("baseurl", baseUrl());
        parameters.put("i18n", i18nResolver);
        return parameters;
    }

    private static String baseUrl() {
        try {
            ApplicationProperties properties = ComponentAccessor.getApplicationProperties();
            String baseUrl = properties == null ? null : properties.getString("jira.baseurl");
            return baseUrl == null ? "" : baseUrl;
        } catch (IllegalStateException notStarted) {
            return "";
        }
    }

    private static Object escapeReference(org.apache.velocity.context.Context context, String reference, Object value) {
        if (value == null || isHtmlSafe(reference)) {
            return value;
        }
        String text = value.toString();
        StringBuilder escaped = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&#39;");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /** @return whether the reference's last name (without arguments) ends in "Html" or "HTML" */
    private static boolean isHtmlSafe(String reference) {
        StringBuilder name = new StringBuilder();
        int depth = 0;
        for (char c : reference.toCharArray()) {
            if (c == '(' || c == '[') {
                depth++;
            } else if (c == ')' || c == ']') {
                depth--;
            } else if (depth == 0 && c != '$' && c != '!' && c != '{' && c != '}') {
                name.append(c);
            }
        }
        String last = name.substring(name.lastIndexOf(".") + 1).trim();
        return last.endsWith("Html") || last.endsWith("HTML");
    }

    private final class Request implements RenderRequest {

        private final String path;
        private final Map<String, Object> parameters;

        Request(String path, Map<String, Object> parameters) {
            this.path = path;
            this.parameters = parameters;
        }

        @Override
        public RenderRequest applying(Map<String, Object> moreParameters) {
            Map<String, Object> merged = new HashMap<>(parameters);
            merged.putAll(moreParameters);
            return new Request(path, merged);
        }

        @Override
        public String asHtml() {
            Map<String, Object> context = getDefaultVelocityParams();
            context.putAll(parameters);
            return render(path, context, "UTF-8", true);
        }
    }
}

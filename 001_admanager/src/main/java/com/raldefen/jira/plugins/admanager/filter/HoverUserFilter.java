/*
 * Servlet filter that lets the rest of the chain write the response, then appends a rendered hover
 * card for the user named in the request's username parameter. It acts only when the plugin
 * license is valid and someone is logged in. The Velocity context holds Jira's default params, the
 * hovered user, the enabled connection configurations and the filter itself. This lets the
 * template call getAttributesMap for each configuration, which formats the user's stored attribute
 * values for the hover-visible fields and keeps the non-empty ones.
 */
package com.raldefen.jira.plugins.admanager.filter;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.VelocityParamFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributeValuesCollector;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.HtmlLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.formatter.AttributeValuesFormatter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.service.UserFieldService;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import static com.atlassian.jira.template.TemplateSources.file;
import static com.raldefen.jira.plugins.admanager.utils.LicenseUtils.isLicenseValid;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;
import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Inject))
public class HoverUserFilter implements Filter {

	/**
	 * Ends with name= so that a user name can be appended to form a profile link.
	 */
	public static final String PROFILE_URL = "/secure/ViewProfile.jspa?name=";

	@ComponentImport
	VelocityTemplatingEngine velocityTemplatingEngine;

	@ComponentImport
	VelocityParamFactory velocityParamFactory;

	@ComponentImport
	UserManager userManager;

	@ComponentImport
	JiraAuthenticationContext jiraAuthenticationContext;

	@ComponentImport
	PluginLicenseManager licenseManager;

	ConfigurationRepository configurationRepository;

	UserFieldService userFieldService;

	UserAttributeRepository userAttributeRepository;

	HtmlLdapAttributeValueConverter valueConverter;


	@Override
	public void init(final FilterConfig filterConfig) throws ServletException {
		// not used
	}

	@Override
	public void destroy() {
		// also not in use
	}

	@Override
	public void doFilter(final ServletRequest servletRequest,
						 final ServletResponse servletResponse,
						 final FilterChain filterChain) throws IOException, ServletException {
		// The downstream chain runs first, so the hover HTML lands after whatever the chain has
		// already written.
		filterChain.doFilter(servletRequest, servletResponse);

		// Without a valid license or a logged-in user, the response stays exactly as the chain
		// produced it.
		if (!isLicenseValid(licenseManager) || !jiraAuthenticationContext.isLoggedInUser()) {
			return;
		}

		// append the hover HTML for the user named in the "username" parameter
		ofNullable(servletRequest.getParameter("username"))
			.filter(StringUtils::isNotEmpty)
			.map(userManager::getUserByName)
			.ifPresent(hoveredUser -> appendHoverHtml(servletResponse, hoveredUser));
	}

	@SneakyThrows
	private void appendHoverHtml(final ServletResponse servletResponse, final ApplicationUser hoveredUser) {
		Map<String, Object> context = prepareVelocityContext(hoveredUser);

		var template = file("templates/com/raldefen/jira/plugins/profile/aduserhover" +
				".vm");
		final String html = velocityTemplatingEngine.render(template)
			.applying(context)
			.asHtml();

		// append adds to the writer's existing output rather than replacing it, so the card
		// follows the page content.
		PrintWriter writer = servletResponse.getWriter();
		writer.append(html);
	}

	private Map<String, Object> prepareVelocityContext(final ApplicationUser hoveredUser) {
		List<Configuration> configurations = configurationRepository.getEnabledConfigurations();

		Map<String, Object> context = velocityParamFactory.getDefaultVelocityParams();
		// The filter is exposed as action so the template can call getAttributesMap for each
		// configuration in the list.
		context.put("action", this);
		context.put("hoveredUser", hoveredUser);
		context.put("configurations", configurations);

		return context;
	}

	/**
	 * Builds an ordered map from each hover-visible field of conf to the user's formatted
	 * attribute text. The LinkedHashMap keeps the order returned for conf.getFieldOrder(), and
	 * fields whose text is empty are dropped. If a field appeared twice, the later text would win.
	 */
	public Map<UserField, String> getAttributesMap(Configuration conf, ApplicationUser au) {
		return userFieldService.getVisibleOnHover(conf.getId(), conf.getFieldOrder())
			.stream()
			.map(field -> toFieldWithAttributes(au, field))
			.filter(pair -> !pair.getValue().isEmpty())
			.collect(toMap(
				Pair::getLeft,
				Pair::getRight,
				(x, y) -> y,
				LinkedHashMap::new));
	}

	/**
	 * Looks up the stored attribute rows for this field and the user's key, converts each value to
	 * HTML through valueConverter, and joins the results with spaces through the formatter.
	 */
	private Pair<UserField, String> toFieldWithAttributes(final ApplicationUser au, final UserField field) {
		List<UserAttribute> userAttr = userAttributeRepository.getAttributes(field.getId(), au.getKey());
		String formatted = AttributeValuesFormatter.formatValues(field, userAttr,
			valueConverter::convert,
			UserAttributeValuesCollector::joinValuesWithSpace);

		return new ImmutablePair<>(field, formatted);
	}
}

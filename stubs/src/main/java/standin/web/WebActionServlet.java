// Stand-in for Jira's webwork dispatcher: serves the plug-in's <webwork1> actions at /secure/admin/<Alias>.jspa and /secure/<Alias>.jspa.
package standin.web;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.template.TemplateSources;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.action.JiraWebActionSupport;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import webwork.action.Action;
import webwork.action.ActionSupport;
import webwork.action.CommandDriven;
import webwork.action.ResultException;

/**
 * Per request: creates the action through the plug-in's Spring context, checks the {@code roles-required} of the
 * descriptor (anonymous: 401, lacking the permission: 403), {@link SupportedMethods} (405) and
 * {@link RequiresXsrfCheck} (the {@code atl_token} parameter or the header {@code X-Atlassian-Token: no-check},
 * else 403), sets the request parameters through setters, runs {@code execute()} or, for {@code <Alias>!<command>},
 * {@code do<Command>()}, and answers the result: {@code none} with a redirect URL as a redirect, any other result by
 * rendering its {@code <view>} with Velocity ({@code $action}, {@code $req} and Jira's default parameters).
 */
public final class WebActionServlet extends HttpServlet {

    /**
     * Only paths under /secure/ and /secure/admin/ match, so one alias answers at both prefixes,
     * whereas Jira dispatches *.jspa paths wherever they are.
     */
    private static final Pattern ACTION_PATH = Pattern.compile("/secure/(?:admin/)?([^/!]+)(?:!([^/!]+))?\\.jspa");

    private final Map<String, PluginDescriptor.WebAction> actions;
    private final AutowireCapableBeanFactory beanFactory;
    private final Function<Class<?>, Object> services;

    /**
     * @param services the host's services by type (authentication context, permissions, XSRF tokens, Velocity)
     */
    public WebActionServlet(List<PluginDescriptor.WebAction> actions, AutowireCapableBeanFactory beanFactory,
            Function<Class<?>, Object> services) {
        this.actions = actions.stream().collect(Collectors.toMap(PluginDescriptor.WebAction::alias, a -> a, (a, b) -> a));
        this.beanFactory = beanFactory;
        this.services = services;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Matcher matcher = ACTION_PATH.matcher(request.getServletPath());
        PluginDescriptor.WebAction webAction = matcher.matches() ? actions.get(matcher.group(1)) : null;
        if (webAction == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + request.getServletPath());
            return;
        }
        String command = matcher.group(2);
        if (!permitted(webAction.rolesRequired(), response)) {
            return;
        }
        Class<?> actionClass = loadClass(webAction.className());
        Method commandMethod = commandMethod(actionClass, command);
        if (commandMethod == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No command '" + command + "' in action " + webAction.alias());
            return;
        }
        if (!supportsMethod(actionClass, commandMethod, request, response) || !xsrfChecked(actionClass, commandMethod, request, response)) {
            return;
        }

        ActionSupport action = (ActionSupport) beanFactory.createBean(actionClass);
        setParameters(action, request.getParameterMap());
        String result;
        try {
            result = run(action, command, commandMethod);
        } catch (Exception e) {
            throw new ServletException("Action " + webAction.alias() + (command == null ? "" : "!" + command) + " failed", e);
        }

        String redirectUrl = action instanceof JiraWebActionSupport jiraAction ? jiraAction.getRedirectUrl() : null;
        if (Action.NONE.equals(result)) {
            if (redirectUrl != null) {
                response.sendRedirect(resolve(request, redirectUrl));
            }
            return;
        }
        String view = webAction.views().get(result);
        if (view == null) {
            throw new ServletException("Action " + webAction.alias() + " has no view for the result '" + result + "'");
        }
        Map<String, Object> context = new HashMap<>();
        context.put("action", action);
        context.put("req", request);
        // Every view is rendered as a Velocity template here, whereas Jira also dispatches views
        // that are JSP pages.
        String html = service(VelocityTemplatingEngine.class)
                .render(TemplateSources.file(view.startsWith("/") ? view.substring(1) : view))
                .applying(context)
                .asHtml();
        response.setContentType("text/html; charset=UTF-8");
        response.getWriter().write(html);
    }

    private boolean permitted(String rolesRequired, HttpServletResponse response) throws IOException {
        if (rolesRequired == null || rolesRequired.isBlank()) {
            return true;
        }
        ApplicationUser user = service(JiraAuthenticationContext.class).getLoggedInUser();
        // An anonymous user is answered 401 with the Basic challenge here, whereas Jira sends a
        // browser to its login page.
        if (user == null) {
            response.setHeader("WWW-Authenticate", BasicAuthFilter.CHALLENGE);
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Log in to see this page");
            return false;
        }
        // Any roles value containing "admin", "sysadmin" included, checks only the ADMINISTER
        // permission here, whereas Jira requires system administration for "sysadmin"; any other
        // non-blank value needs only a logged-in user.
        boolean admin = rolesRequired.contains("admin");
        if (admin && !service(GlobalPermissionManager.class).hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "You do not have the permission to see this page");
            return false;
        }
        return true;
    }

    /** @return {@code doExecute} (run through {@code execute()}) without a command, else the public {@code do<Command>} */
    private static Method commandMethod(Class<?> actionClass, String command) {
        try {
            if (command == null) {
                return findMethod(actionClass, "doExecute");
            }
            return actionClass.getMethod("do" + Character.toUpperCase(command.charAt(0)) + command.substring(1));
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean supportsMethod(Class<?> actionClass, Method commandMethod, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        SupportedMethods supported = commandMethod.isAnnotationPresent(SupportedMethods.class)
                ? commandMethod.getAnnotation(SupportedMethods.class) : actionClass.getAnnotation(SupportedMethods.class);
        if (supported == null || Arrays.stream(supported.value()).map(RequestMethod::name).anyMatch(request.getMethod()::equals)) {
            return true;
        }
        response.setHeader("Allow", Arrays.stream(supported.value()).map(RequestMethod::name).collect(Collectors.joining(", ")));
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, request.getMethod() + " is not supported here");
        return false;
    }

    private boolean xsrfChecked(Class<?> actionClass, Method commandMethod, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        if (!commandMethod.isAnnotationPresent(RequiresXsrfCheck.class) && !actionClass.isAnnotationPresent(RequiresXsrfCheck.class)) {
            return true;
        }
        if ("no-check".equals(request.getHeader("X-Atlassian-Token"))) {
            return true;
        }
        String token = request.getParameter("atl_token");
        if (token != null && request.getSession(false) != null
                && token.equals(service(XsrfTokenGenerator.class).generateToken(request))) {
            return true;
        }
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "XSRF security token missing or wrong (atl_token)");
        return false;
    }

    private static String run(ActionSupport action, String command, Method commandMethod) throws Exception {
        if (command == null) {
            return action.execute();
        }
        action.setCommand(command);
        if (action instanceof CommandDriven) {
            return action.execute();
        }
        try {
            return (String) commandMethod.invoke(action);
        } catch (InvocationTargetException e) {
            if (e.getTargetException() instanceof ResultException resultException) {
                if (resultException.getMessage() != null) {
                    action.addErrorMessage(resultException.getMessage());
                }
                return resultException.getResult();
            }
            throw e.getTargetException() instanceof Exception cause ? cause : e;
        }
    }

    /** Sets each request parameter through the action's public one-argument setter, converting the text. */
    private static void setParameters(ActionSupport action, Map<String, String[]> parameters) {
        for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            String name = parameter.getKey();
            if (name.isEmpty()) {
                continue;
            }
            String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method setter : action.getClass().getMethods()) {
                if (setter.getName().equals(setterName) && setter.getParameterCount() == 1
                        && setParameter(action, setter, name, parameter.getValue())) {
                    break;
                }
            }
        }
    }

    /** @return whether the setter takes such a value (then it was called, or a field error was added) */
    private static boolean setParameter(ActionSupport action, Method setter, String name, String[] values) {
        Class<?> type = setter.getParameterTypes()[0];
        String value = values.length == 0 ? null : values[0];
        Object converted;
        try {
            // Only String, String[], int, long and boolean setters, with their wrapper types, are
            // converted; a setter taking another type makes this return false and is never called,
            // whereas webwork converts further types as well.
            if (type == String[].class) {
                converted = values;
            } else if (type == String.class) {
                converted = value;
            } else if (type == int.class || type == Integer.class) {
                converted = blank(value) ? null : Integer.valueOf(value.trim());
            } else if (type == long.class || type == Long.class) {
                converted = blank(value) ? null : Long.valueOf(value.trim());
            } else if (type == boolean.class || type == Boolean.class) {
                converted = blank(value) ? null : Boolean.valueOf("true".equalsIgnoreCase(value.trim()) || "on".equalsIgnoreCase(value.trim()));
            } else {
                return false;
            }
        } catch (NumberFormatException e) {
            action.addError(name, "Invalid value: " + value);
            return true;
        }
        if (converted == null && type.isPrimitive()) {
            return true;
        }
        try {
            setter.invoke(action, converted);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Throwable cause = e instanceof InvocationTargetException ite ? ite.getTargetException() : e;
            action.addError(name, String.valueOf(cause.getMessage()));
        }
        return true;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /** A URL starting with "/" is relative to the context path; other relative URLs to the action's directory. */
    private static String resolve(HttpServletRequest request, String url) {
        if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return url;
        }
        if (url.startsWith("/")) {
            return request.getContextPath() + url;
        }
        String servletPath = request.getServletPath();
        return request.getContextPath() + servletPath.substring(0, servletPath.lastIndexOf('/') + 1) + url;
    }

    private static Class<?> loadClass(String name) throws ServletException {
        try {
            return Class.forName(name, true, WebActionServlet.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new ServletException("The action class " + name + " is missing", e);
        }
    }

    private <T> T service(Class<T> type) {
        return type.cast(services.apply(type));
    }
}

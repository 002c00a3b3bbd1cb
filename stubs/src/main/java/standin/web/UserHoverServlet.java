// Stand-in for Jira's user hover page /secure/ViewUserHover.jspa?username=: the user's name, for the plug-in's hover filter to extend.
package standin.web;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/** Writes a small HTML fragment and leaves the response open: filters after it may append to it. */
public final class UserHoverServlet extends HttpServlet {

    private final UserManager userManager;

    public UserHoverServlet(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String name = request.getParameter("username");
        ApplicationUser user = StringUtils.isEmpty(name) ? null : userManager.getUserByName(name);
        response.setContentType("text/html; charset=UTF-8");
        if (user == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            response.getWriter().write("<div class=\"user-hover\"><p>User does not exist: " + escape(name) + "</p></div>\n");
            return;
        }
        response.getWriter().write("<div class=\"user-hover\" id=\"user-hover-" + escape(user.getName()) + "\">\n"
                + "<h4>" + escape(user.getDisplayName()) + "</h4>\n"
                + "<p>" + escape(user.getName()) + (user.isActive() ? "" : " (inactive)") + "</p>\n</div>\n");
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

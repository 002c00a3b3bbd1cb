// Stand-in for Jira's HttpServletVariables service: the HTTP request the current thread serves, set by the host's web filter.
package standin.web;

import com.atlassian.jira.web.HttpServletVariables;

import jakarta.servlet.http.HttpServletRequest;

public final class RequestVariables implements HttpServletVariables {

    private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

    @Override
    public HttpServletRequest getHttpRequest() {
        return request.get();
    }

    /** Sets ({@code null}: clears) the request of the current thread. */
    void setHttpRequest(HttpServletRequest httpRequest) {
        if (httpRequest == null) {
            request.remove();
        } else {
            request.set(httpRequest);
        }
    }
}

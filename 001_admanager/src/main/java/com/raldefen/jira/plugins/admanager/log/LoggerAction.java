/*
 * Jira web action that lists the logger configurations and changes one logger's level. The
 * loggerName and loggerLevel form fields are bound through their setters. doAdd then validates
 * them, passes them to LoggerService and redirects back to AdLoggerAction.jspa. Only doAdd accepts
 * POST and carries an XSRF check, while the rest of the action is GET-only.
 */
package com.raldefen.jira.plugins.admanager.log;

import static com.atlassian.jira.security.request.RequestMethod.GET;
import static com.atlassian.jira.security.request.RequestMethod.POST;
import static lombok.AccessLevel.PRIVATE;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.raldefen.jira.plugins.admanager.log.dto.LoggerDto;

import jakarta.inject.Inject;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import org.apache.logging.log4j.Level;

import org.springframework.stereotype.Component;

import webwork.action.ResultException;

@Component
@SupportedMethods(GET)
@FieldDefaults(level = PRIVATE, makeFinal = true)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class LoggerAction extends JiraWebActionSupport {

    /**
     * This is a plain string prefix, so any name beginning with these characters passes, including
     * the root package itself.
     */
    private static final String ROOT_PACKAGE = "com.raldefen.jira.plugins.admanager";

    @Getter
    transient LoggerService loggerService;

    @Getter
    @Setter
    @NonFinal
    String loggerName;

    @Getter
    @Setter
    @NonFinal
    String loggerLevel;

    @RequiresXsrfCheck
    @SupportedMethods({POST, GET})
    public String doAdd() throws ResultException {
        // Throws before the service is called, so an invalid form never changes any level.
        validateForm();
        loggerService.setLoggerLevel(loggerName, loggerLevel);

        return returnCompleteWithInlineRedirect("AdLoggerAction.jspa");
    }

    /**
     * Records every field error before deciding, so both fields can report at once.
     * ResultException(INPUT) then ends the action with the input result instead of the redirect.
     */
    private void validateForm() throws ResultException {
        if (isBlank(loggerName)) {
            addError("loggerName", "Package name can't be empty.");
        } else if (!loggerName.startsWith(ROOT_PACKAGE)) {
            addError("loggerName", "Package name must start with \"" + ROOT_PACKAGE + "\".");
        }
        if (isBlank(loggerLevel)) {
            addError("loggerLevel", "Logging Level can't be empty.");
        } else if (Level.getLevel(loggerLevel) == null) {
            addError("loggerLevel", "Unknown Logging Level.");
        }
        if (hasAnyErrors()) {
            throw new ResultException(INPUT);
        }
    }

    /**
     * Delegates to the service on each call, so the list shows the levels as they are at that
     * moment.
     */
    public List<LoggerDto> getLoggers() {
        return loggerService.getLoggers();
    }

}

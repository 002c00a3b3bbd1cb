// Stand-in for Jira's DateTimeFormatterFactory and DateTimeFormatter: Jira's default complete date-time format.
package standin.platform;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

/**
 * Formats with Jira's default "complete" pattern {@code dd/MMM/yy h:mm a}. Jira's default locale and time zone are
 * the JVM's; the logged-in user's locale comes from the JiraAuthenticationContext (users have no own time zone here).
 */
public final class DateTimeFormatterFactoryStandIn implements DateTimeFormatterFactory {

    /** Jira's default pattern of complete dates (jira.lf.date.complete). */
    public static final String COMPLETE_PATTERN = "dd/MMM/yy h:mm a";

    @Override
    public DateTimeFormatter formatter() {
        return new Formatter(null, null, false);
    }

    /** An immutable formatter; {@code null} locale / zone: Jira's default, resolved when formatting. */
    private record Formatter(Locale locale, ZoneId zone, boolean ofLoggedInUser) implements DateTimeFormatter {

        @Override
        public DateTimeFormatter forLoggedInUser() {
            return new Formatter(null, null, true);
        }

        @Override
        public DateTimeFormatter withDefaultLocale() {
            return new Formatter(Locale.getDefault(), zone, ofLoggedInUser);
        }

        @Override
        public DateTimeFormatter withDefaultZone() {
            return new Formatter(locale, ZoneId.systemDefault(), ofLoggedInUser);
        }

        @Override
        public String format(Date date) {
            Locale usedLocale = locale != null ? locale : ofLoggedInUser ? userLocale() : Locale.getDefault();
            ZoneId usedZone = zone != null ? zone : ZoneId.systemDefault();
            return java.time.format.DateTimeFormatter.ofPattern(COMPLETE_PATTERN, usedLocale)
                    .format(date.toInstant().atZone(usedZone));
        }

        private static Locale userLocale() {
            try {
                JiraAuthenticationContext context = ComponentAccessor.getJiraAuthenticationContext();
                Locale userLocale = context == null ? null : context.getLocale();
                return userLocale == null ? Locale.getDefault() : userLocale;
            } catch (IllegalStateException notStarted) {
                return Locale.getDefault();
            }
        }
    }
}

/*
 * Reformats ISO-8601 instant strings with Jira's date-time formatter, either for the logged-in
 * user or with the default locale and zone.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.converter;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class DateConverter {
    @ComponentImport
    private final DateTimeFormatterFactory dateTimeFormatterFactory;

    /**
     * Zone and locale come from the current user's settings, so the same input can format
     * differently for different users.
     */
    public String convertToLocalUserDate(String isoDate) {
        final DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser();
        return convertToDate(isoDate, dateTimeFormatter);
    }

    public String convertToDefaultDate(String isoDate) {
        final DateTimeFormatter dateTimeFormatter = dateTimeFormatterFactory.formatter().withDefaultLocale().withDefaultZone();
        return convertToDate(isoDate, dateTimeFormatter);
    }

    /**
     * Instant.parse accepts only ISO-8601 instants and throws DateTimeParseException on any other
     * text; the parsed instant is wrapped in a Date before it is handed to Jira's formatter.
     */
    public String convertToDate(String isoDate, DateTimeFormatter dateTimeFormatter) {
        final Date date = Date.from(Instant.parse(isoDate));
        return dateTimeFormatter.format(date);
    }
}

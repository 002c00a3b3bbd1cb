/*
 * Clears the stored attributes of users who were deactivated before a configured cutoff, using the
 * platform audit log as the record of deactivation. deleteInactiveUserForConfiguration checks the
 * configuration's inactive period and turns it into a cutoff instant. It then queries audit
 * records of user updates up to that instant and keeps those in the user management category that
 * show a change from Active to Inactive. Each such record is matched by name to the passed
 * application users, and those still inactive have their attributes removed through the
 * repositories from ApplicationContextUtils. The class holds no state.
 */
package com.raldefen.jira.plugins.admanager.synchronization.user.inactive;

import com.atlassian.audit.api.AuditEntityCursor;
import com.atlassian.audit.api.AuditQuery;
import com.atlassian.audit.api.AuditSearchService;
import com.atlassian.audit.api.util.pagination.Page;
import com.atlassian.audit.api.util.pagination.PageRequest;
import com.atlassian.audit.entity.AuditEntity;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.UserRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.utils.ApplicationContextUtils;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;

import jakarta.annotation.Nonnull;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import lombok.CustomLog;

@CustomLog
public class InactiveUserUtils {

    public static final String USER_ACCOUNT_CONTROL = "userAccountControl";
    /**
     * Page size for the single audit search request; records beyond this count are not read in a
     * run.
     */
    private static final int NUMBER_OF_AUDITING_RECORDS = 10_000;
    /**
     * Inactive period value that turns the cleanup off.
     */
    private static final String DISABLED_FLAG = "-1";


    private InactiveUserUtils() {
        //not called
    }

    /**
     * Does nothing when the configuration's inactive period equals the disabled flag; otherwise
     * runs the full audit-based cleanup against the given users.
     */
    public static void deleteInactiveUserForConfiguration(final List<ApplicationUser> applicationUsers, final Configuration configuration) {
        if (isDeletingInactiveUsersEnabled(configuration)) {
            doDeleteInactiveUserForConfiguration(applicationUsers, configuration);
        }
    }

    private static boolean isDeletingInactiveUsersEnabled(final Configuration configuration) {
        // Any value other than exactly "-1" enables deletion, including "0", which moves the
        // cutoff past the current time.
        return !configuration.getDeleteForInactivePeriod().equals(DISABLED_FLAG);
    }

    private static void doDeleteInactiveUserForConfiguration(final List<ApplicationUser> applicationUsers, final Configuration configuration) {
        // The cutoff is derived from the same period string that enabled the run, and an empty
        // audit result ends the run without touching any user.
        final Instant dateToDeleteInactiveUser = getDateToDeleteInActiveUser(configuration.getDeleteForInactivePeriod());
        final List<AuditEntity> auditingRecordsForInActiveUsers = getAuditingRecordForInActiveUsers(dateToDeleteInactiveUser);
        if (!auditingRecordsForInActiveUsers.isEmpty()) {
            removeInActiveUsersAttributes(applicationUsers, configuration, auditingRecordsForInActiveUsers);
        }
    }

    private static void removeInActiveUsersAttributes(final List<ApplicationUser> applicationUsers, final Configuration configuration, final List<AuditEntity> auditingRecordsForInActiveUsers) {
        // A user named in several matching records is handled once per record; records whose user
        // is not in the list, or whose user is active again now, are dropped, so a later
        // reactivation keeps the attributes.
        auditingRecordsForInActiveUsers.stream()
            .map(auditRecord -> getAffectedApplicationUserForAuditRecord(auditRecord, applicationUsers))
            .filter(Optional::isPresent).map(Optional::get)
            .filter(applicationUser -> ! applicationUser.isActive())
            .forEach(user -> removeUserAttributes(user, configuration));
    }

    private static void removeUserAttributes(final ApplicationUser applicationUser, final Configuration configuration) {
        final UserRepository userRepository = ApplicationContextUtils.getUserRepository();
        final UserAttributeRepository userAttributeRepository = ApplicationContextUtils.getUserAttributeRepository();
        // Looks up the plugin's own user row by configuration id and application user key; if none
        // exists nothing is removed, otherwise all attributes of that row id are deleted.
        userRepository.getUser(configuration.getId(), applicationUser.getKey())
            .map(User::getId)
            .ifPresent(userAttributeRepository::removeUserAttributes);
    }

    private static Optional<ApplicationUser> getAffectedApplicationUserForAuditRecord(final AuditEntity auditRecord, final List<ApplicationUser> applicationUsers) {
        return getAffectedUserName(auditRecord)
            .flatMap(userName -> getAffectedApplicationUserByUserName(applicationUsers, userName));
    }

    private static Optional<ApplicationUser> getAffectedApplicationUserByUserName(final List<ApplicationUser> applicationUsers, final String affectedUserName) {
        // Exact, case-sensitive match on user name; the first match in list order wins.
        return applicationUsers.stream()
            .filter(applicationUser -> applicationUser.getName().equals(affectedUserName))
            .findFirst();
    }


    private static Optional<String> getAffectedUserName(final AuditEntity auditRecord) {
        // Only the first affected object of an eligible record is used as the user name; an empty
        // affected-object list yields no name.
        return isUserEligibleToBeRemoved(auditRecord)
            ? Optional.of(auditRecord.getAffectedObjects())
                .flatMap(resources -> resources.stream().findFirst().map(AuditResource::getName))
            : Optional.empty();
    }

    private static boolean isUserEligibleToBeRemoved(final AuditEntity auditRecord) {
        // Both checks must hold: the category key must be the user management one, and at least
        // one changed value must go from Active to Inactive.
        return isUserManagement(auditRecord) && containsChangeFormActiveToInactive(auditRecord);
    }

    private static boolean isUserManagement(final AuditEntity auditRecord) {
        return "jira.auditing.category.usermanagement".equals(auditRecord.getAuditType().getCategoryI18nKey());
    }

    private static boolean containsChangeFormActiveToInactive(final AuditEntity auditRecord) {
        // The status strings are compared exactly, so a change recorded with other wording or
        // casing is not counted.
        return auditRecord.getChangedValues().stream().anyMatch(value -> isFromActive(value) && isToInactive(value));
    }

    private static boolean isFromActive(final ChangedValue value) {
        return "Active".equals(value.getFrom());
    }

    private static boolean isToInactive(final ChangedValue value) {
        return "Inactive".equals(value.getTo());
    }

    private static List<AuditEntity> getAuditingRecordForInActiveUsers(final Instant dateToDeleteInactiveUser) {
        final JiraAuthenticationContext authenticationContext = ComponentAccessor.getJiraAuthenticationContext();
        try {
            // Without a logged-in user the query runs through UserUtils.execInAdminContext, and
            // the checked TimeoutException raised inside that lambda is wrapped there.
            return ! authenticationContext.isLoggedInUser()
                ? UserUtils.execInAdminContext(() -> {
                    try {
                        return doGetAuditingRecordsForInActiveUsers(dateToDeleteInactiveUser);
                    } catch (final TimeoutException e) {
                        throw new AuditRecordsRetrievalException(e);
                    }
                })
                : doGetAuditingRecordsForInActiveUsers(dateToDeleteInactiveUser);
        } catch (final TimeoutException e) {
            log.warn("Retrieving records for inactive users took to long");
            throw new AuditRecordsRetrievalException(e);
        }
    }

    @Nonnull
    private static List<AuditEntity> doGetAuditingRecordsForInActiveUsers(final Instant dateToDeleteInactiveUser) throws TimeoutException {
        // Searches for the text user_updated with the cutoff as upper time bound; the category and
        // status-change checks are applied afterwards in memory.
        final AuditQuery auditQuery = AuditQuery.builder().searchText("user_updated").to(dateToDeleteInactiveUser).build();
        return getAuditingRecordsByFilter(auditQuery);
    }

    @Nonnull
    private static List<AuditEntity> getAuditingRecordsByFilter(final AuditQuery auditQuery) throws TimeoutException {
        // The audit service is looked up on each call; when it is absent an empty list is
        // returned, which makes the caller skip the cleanup.
        final Optional<AuditSearchService> auditSearchService = ComponentAccessor.getOSGiComponentInstanceOfTypeSafely(AuditSearchService.class);
        if (auditSearchService.isEmpty()) {
            log.warn("AuditSearchService is unavailable - skipping inactive users cleanup");
            return Collections.emptyList();
        }
        // Only the first page is fetched; no cursor is followed to later pages.
        final PageRequest<AuditEntityCursor> auditEntityCursorPageRequest = new PageRequest.Builder().limit(NUMBER_OF_AUDITING_RECORDS).build();
        final Page<AuditEntity, AuditEntityCursor> auditEntityCursorPage = auditSearchService.get().findBy(auditQuery, auditEntityCursorPageRequest);
        final List<AuditEntity> records = auditEntityCursorPage.getValues();
        // An empty result is logged as a warning but still returned, and the caller treats it as
        // nothing to do.
        if (records.isEmpty()) {
            log.warn("Problems occurred while deleting inactive users");
        }
        return records;
    }

    /**
     * Example: a period of "30" gives the current time minus 30 days; a non-numeric period other
     * than "0" makes Integer.parseInt throw NumberFormatException.
     */
    private static Instant getDateToDeleteInActiveUser(final String daysOfInactivity) {
        // if no of days =0  it will return tommorow's date
        //if no of days !=0 it will return subtractedDate
        final LocalDateTime localDateTime = "0".equals(daysOfInactivity)
            ? LocalDateTime.now().plusDays(1)
            : LocalDateTime.now().minusDays(Integer.parseInt(daysOfInactivity));
        // Local time is converted with the JVM default zone, so the cutoff follows the server's
        // clock and zone.
        return localDateTime.atZone(ZoneId.systemDefault()).toInstant();
    }

}

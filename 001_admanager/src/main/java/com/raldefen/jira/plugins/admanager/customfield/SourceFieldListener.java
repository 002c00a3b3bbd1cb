/*
 * Keeps attribute custom fields in step with the user field they take their user from. The
 * listener registers with the event publisher once Spring has set its properties, and unregisters
 * on destroy. For each issue change event it pairs every attribute custom field on the issue with
 * its relevant field config and cached stored configuration. It keeps the pairs whose source user
 * field appears among the change items while the attribute field itself does not. For those it
 * recomputes the value with ValueCreator and saves the issue through IssueManager as the logged-in
 * user.
 */
package com.raldefen.jira.plugins.admanager.customfield;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueChangedEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;
import com.raldefen.jira.plugins.admanager.customfield.utils.UserSourceUtils;
import com.raldefen.jira.plugins.admanager.customfield.utils.ValueCreator;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;
import com.raldefen.jira.plugins.admanager.utils.OptionalConsumer;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class SourceFieldListener implements InitializingBean, DisposableBean {

        @ComponentImport
        private final EventPublisher eventPublisher;
        @ComponentImport
        private final IssueManager issueManager;
        @ComponentImport
        private final JiraAuthenticationContext jiraAuthenticationContext;
        private final ValueCreator valueCreator;
        private final CFConfigCache cfConfigCache;

        @EventListener
        public void onIssueChangedEvent(final IssueChangedEvent event) {
                final Issue issue = event.getIssue();
                final Collection<ChangeItemBean> changeItems = event.getChangeItems();

                // Fields are handled one at a time, and each qualifying field makes its own
                // updateIssue call. Two matching fields on one issue therefore save the issue
                // twice.
                CustomFieldUtils.getAdCustomFields(issue).stream()
                        .map(customField -> toUpdateContext(customField, issue))
                        .filter(Objects::nonNull)
                        .filter(updateContext -> needsUpdate(changeItems, updateContext.getConfiguration(), updateContext.getCustomField()))
                        .forEach(updateContext -> updateAdCustomField(event, updateContext.getConfiguration(), updateContext.getCustomField()));
        }

        // Returns null, which the caller drops, when the field has no relevant config for the
        // issue or the cache holds no stored configuration for it. Each setter runs only when the
        // value before it is present.
        private UpdateContext toUpdateContext(final CustomField customField, final Issue issue) {
                final UpdateContext updateContext = new UpdateContext();
                updateContext.setCustomField(customField);
                return OptionalConsumer.of(getRelevantConfig(customField, issue))
                        .ifPresent(updateContext::setFieldConfig)
                        .flatMap(fieldConfig -> cfConfigCache.getConfiguration(customField.getIdAsLong(), fieldConfig.getId()))
                        .ifPresent(updateContext::setConfiguration)
                        .map(cfConfig -> updateContext)
                        .orElse(null);

        }

        private Optional<FieldConfig> getRelevantConfig(final CustomField customField, final Issue issue) {
                // ofNullable makes a null relevant config an empty Optional, so such fields are
                // skipped.
                return Optional.ofNullable(customField.getRelevantConfig(issue));
        }

        // Mutable holder for the values gathered for one field while the stream runs; Lombok
        // supplies the accessors, equals and toString.
        @Getter
        @Setter
        @NoArgsConstructor
        @EqualsAndHashCode
        @ToString
        static class UpdateContext {
                CustomField customField;
                FieldConfig fieldConfig;
                CustomFieldConfiguration configuration;
        }

        // True only when the attribute field's name key is absent from the change items and the
        // configured source user field is present. Example: with change items for "A" and "B",
        // source "B" and attribute field key "C" it is true; if "C" is also changed it is false.
        public boolean needsUpdate(
                final Collection<ChangeItemBean> changeItems, final CustomFieldConfiguration cfConfig, final CustomField customField) {
                return !adFieldAlreadyUpdated(changeItems, customField) && adFieldNeedsUpdate(changeItems, cfConfig);
        }

        private boolean adFieldAlreadyUpdated(final Collection<ChangeItemBean> changeItems, final CustomField customField) {
                return containsField(changeItems, customField.getNameKey());
        }

        private boolean adFieldNeedsUpdate(final Collection<ChangeItemBean> changeItems, final CustomFieldConfiguration cfConfig) {
                // A configuration that names no source user field never needs an update.
                return UserSourceUtils.getSourceUserFieldName(cfConfig)
                        .map(sourceFieldName -> containsField(changeItems, sourceFieldName)).orElse(false);
        }

        private boolean containsField(Collection<ChangeItemBean> changeItems, String customFieldName) {
                // Exact, case-sensitive match of each change item's field against the given name.
                return changeItems.stream().anyMatch(o -> o.getField().equals(customFieldName));
        }

        private void updateAdCustomField(
                final IssueChangedEvent event, final CustomFieldConfiguration cfConfig, final CustomField adField) {
                // Checks again, through the event, that the source field has a change item before
                // doing any write.
                UserSourceUtils.getSourceUserFieldName(cfConfig)
                        .flatMap(event::getChangeItemForField)
                        .ifPresent(changeItemBean -> updateRelatedADCustomField(event, adField));
        }

        private void updateRelatedADCustomField(final IssueChangedEvent event, final CustomField adField) {
                // The cast requires the event's issue to be a MutableIssue; any other Issue causes
                // a ClassCastException.
                final MutableIssue issue = (MutableIssue) event.getIssue();
                issue.setCustomFieldValue(adField, valueCreator.create(adField, issue));
                updateIssue(event, issue);
        }

        private void updateIssue(final IssueChangedEvent event, final MutableIssue issue) {
                // Dispatches ISSUE_UPDATED as the current logged-in user and passes the original
                // event's send-mail flag through.
                issueManager.updateIssue(getLoggedInUser(), issue, EventDispatchOption.ISSUE_UPDATED, event.isSendMail());
        }

        private ApplicationUser getLoggedInUser() {
                return jiraAuthenticationContext.getLoggedInUser();
        }

        @Override
        public void destroy() {
                // Unregistering here stops events from reaching a listener whose context has been
                // destroyed.
                eventPublisher.unregister(this);
        }

        @Override
        public void afterPropertiesSet() {
                // Registration waits until all injected dependencies are set, so events never
                // reach a half-built listener.
                this.eventPublisher.register(this);
        }
}

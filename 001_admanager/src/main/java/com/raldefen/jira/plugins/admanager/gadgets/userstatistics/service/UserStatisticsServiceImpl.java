/*
 * Computes the user statistics gadget: the preference id gives a base JQL clause, and the user
 * source gives a way to build a clause matching issues by user. The results are split into groups
 * from cached group values, plus an optional group for issues with no value. Within each group,
 * every selected directory attribute value is resolved to the users holding it, and the matching
 * issues are counted by search. Each value also gets a JQL string built on a searchFromAD
 * function, which reproduces the same set of issues. All searches run as the logged-in user.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.service;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.Query;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.service.UserFieldService;
import com.raldefen.jira.plugins.admanager.function.jql.QueryBuilder;
import com.raldefen.jira.plugins.admanager.function.jql.QueryBuilderAware;
import com.raldefen.jira.plugins.admanager.function.jql.enums.UserType;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.GroupType;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.cache.ADAttributesCacheManager;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.cache.GroupValuesCacheManager;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.AttributeStatisticsDTO;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.AttributesGroupDTO;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.UserPreferencesDTO;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.UserStatisticsDTO;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.collections4.ListUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class UserStatisticsServiceImpl implements UserStatisticsService {

    /**
     * Jira components: user lookups by key, the current user for searches, and JQL search
     * execution.
     */
    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    @ComponentImport
    private final SearchService searchService;

    /**
     * Caches supplying group values and, for each attribute, the map from attribute value to user
     * keys.
     */
    private final ADAttributesCacheManager adAttributesCacheManager;
    private final GroupValuesCacheManager groupValuesCacheManager;
    private final UserFieldService userFieldService;

    @Override
    public UserStatisticsDTO getUserStatisticsDto(UserPreferencesDTO userPreferencesDTO) {
        // The prefix of this id chooses the filter type, which supplies both the display name and
        // the base clause that every group query builds on.
        String projectOrFilterId = userPreferencesDTO.getProjectOrFilterId();
        FilterType filterType = FilterType.getFilterType(projectOrFilterId);
        BaseFilterWrapper filterWrapper = filterType.getFilterWrapper(projectOrFilterId);

        return UserStatisticsDTO.builder()
                .type(userPreferencesDTO.getType())
                .filterName(filterWrapper.getProjectOrFilterName())
                .attributes(getAttributesNames(userPreferencesDTO.getAttributes()))
                .groups(getGroups(filterWrapper.getClauseBuilder(), userPreferencesDTO))
                .description(userPreferencesDTO.getDescription())
                .build();
    }

    /**
     * Ids with no matching field are dropped, and repeated Jira names are kept once in first-seen
     * order, so ids 3 and 7 sharing a name yield one entry.
     */
    private List<String> getAttributesNames(List<Integer> attributesIds) {
        return attributesIds.stream()
                .map(userFieldService::getField)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(UserField::getNameInJira)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * If the user source resolves to no query builder, the gadget gets an empty group list instead
     * of an error.
     */
    private List<AttributesGroupDTO> getGroups(JqlClauseBuilder builder, UserPreferencesDTO userPreferencesDTO) {
        return getQueryBuilderForUserType(userPreferencesDTO.getUserSource())
                .map(userQueryBuilder -> getGroups(builder, userQueryBuilder, userPreferencesDTO))
                .orElse(Collections.emptyList());
    }

    /**
     * A known UserType key takes precedence; otherwise the source is tried as a custom field id or
     * name, and an empty result means neither matched.
     */
    private Optional<QueryBuilder> getQueryBuilderForUserType(String user) {
        return UserType.getUserTypeByKey(user)
                .map(QueryBuilderAware::getQueryBuilder)
                .map(Optional::of)
                .orElseGet(() -> getQueryBuilderIfCustomFieldIsValid(user));
    }

    private Optional<QueryBuilder> getQueryBuilderIfCustomFieldIsValid(String user) {
        Optional<CustomField> cf = CustomFieldUtils.getUserTypeCustomFieldByIdOrName(user);
        return cf.map(this::getQueryBuilderForCustomFieldUserPicker);
    }

    /**
     * Query builder for a user custom field: it appends a "customfield in (names)" clause for the
     * given user names to the supplied builder and builds the query.
     */
    private QueryBuilder getQueryBuilderForCustomFieldUserPicker(CustomField cf) {
        return (userKeys, builder) -> builder.customField(cf.getIdAsLong())
                .inStrings(userKeys)
                .buildQuery();
    }

    /**
     * Produces one group per cached group value, each restricted by a clause copy from the group
     * type, in the order the cache returns them.
     */
    private List<AttributesGroupDTO> getGroups(JqlClauseBuilder builder, QueryBuilder userQueryBuilder, UserPreferencesDTO userPreferencesDTO) {
        GroupType groupType = userPreferencesDTO.getGroupBy();

        List<AttributesGroupDTO> result = groupValuesCacheManager.getCachedGroupValues(groupType, builder)
                .stream()
                .map(groupValue -> getGroup(groupType.getClauseBuilderCopy(builder, groupValue), groupValue, userPreferencesDTO, userQueryBuilder))
                .collect(Collectors.toList());

        // The no-value group, when present, is always appended after the valued groups.
        getEmptyGroupValues(builder, userPreferencesDTO, groupType, userQueryBuilder)
                .ifPresent(result::add);

        return result;
    }

    /**
     * The group type decides whether an empty-value group exists: a null builder means none, and
     * otherwise the group is labelled with the type's empty label.
     */
    private Optional<AttributesGroupDTO> getEmptyGroupValues(JqlClauseBuilder clauseBuilder,
                                                             UserPreferencesDTO userPreferencesDTO,
                                                             GroupType groupType,
                                                             QueryBuilder userQueryBuilder) {
        JqlClauseBuilder emptyBuilder = groupType.getClauseBuilderCopyForEmpty(clauseBuilder);
        return emptyBuilder != null
                ? Optional.of(getGroup(emptyBuilder, groupType.getLabelForEmpty(), userPreferencesDTO, userQueryBuilder))
                : Optional.empty();
    }

    private AttributesGroupDTO getGroup(JqlClauseBuilder clauseBuilder,
                                        String groupValue,
                                        UserPreferencesDTO userPreferencesDTO,
                                        QueryBuilder userQueryBuilder) {

        GroupDetails groupDetails = new GroupDetails(userPreferencesDTO, clauseBuilder, userQueryBuilder);
        Map<String, List<AttributeStatisticsDTO>> attributeStatistics = getStatisticsByAttributes(groupDetails);

        return AttributesGroupDTO.builder()
                .attributeStatistics(attributeStatistics)
                .group(groupValue)
                .build();
    }

    /**
     * Fields that share a Jira name are grouped, so several directory fields mapped to one name
     * produce a single statistics list keyed by that name.
     */
    private Map<String, List<AttributeStatisticsDTO>> getStatisticsByAttributes(GroupDetails groupDetails) {
        List<Integer> attributes = groupDetails.getAttributes();
        return attributes.stream()
                .map(userFieldService::getField)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.groupingBy(UserField::getNameInJira))
                .entrySet()
                .stream()
                .map(entry -> getResultsForADField(groupDetails, entry.getKey(), entry.getValue()))
                .collect(Collectors.toMap(AttributeResults::getAttributeName,
                        AttributeResults::getAttributeStatistics,
                        listMerge()));
    }

    /**
     * The cache returns each attribute value with the set of user keys holding it; values whose
     * users all fail to resolve produce null and are dropped.
     */
    private AttributeResults getResultsForADField(GroupDetails groupDetails, String fieldJiraName, List<UserField> fieldsAd) {
        Map<String, Set<String>> valueToUsersMap = adAttributesCacheManager.getCachedValuesAndUsersForField(fieldJiraName, fieldsAd);
        List<AttributeStatisticsDTO> valueToCount = valueToUsersMap.entrySet().stream()
                .map(entry -> getAttributeStatisticsDTO(groupDetails, entry.getKey(), entry.getValue(), fieldsAd))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return new AttributeResults(fieldJiraName, fieldsAd, valueToCount);
    }

    private AttributeStatisticsDTO getAttributeStatisticsDTO(GroupDetails groupDetails,
                                                             String attributeValue,
                                                             Set<String> userHavingAttributeValue,
                                                             List<UserField> fieldsAd) {
        // User keys are turned into usernames; keys with no matching user are skipped, and null is
        // returned when none remain.
        List<String> userNames = userHavingAttributeValue.stream()
                .map(userManager::getUserByKey)
                .filter(Objects::nonNull)
                .map(ApplicationUser::getUsername)
                .collect(Collectors.toList());

        return !userNames.isEmpty() ? produceStatistics(groupDetails, attributeValue, userNames, fieldsAd) : null;
    }

    /**
     * The count and the JQL describe the same issues: the count comes from direct searches, and
     * the JQL reproduces them through searchFromAD.
     */
    private AttributeStatisticsDTO produceStatistics(GroupDetails groupDetails, String attributeValue, List<String> userNames, List<UserField> fieldsAd) {
        int matchingIssuesCount = countIssuesForUsers(groupDetails, userNames);
        String jqlForMatchingIssues = createAttributeJqlString(groupDetails, fieldsAd, attributeValue);
        return new AttributeStatisticsDTO(attributeValue, matchingIssuesCount, jqlForMatchingIssues);
    }

    // users are queried in chunks so a single JQL clause does not get too many values
    @SneakyThrows
    private int countIssuesForUsers(GroupDetails groupDetails, List<String> filteredUsers) {
        // At most 999 names per search, so 2500 users run three searches of 999, 999 and 502, and
        // their totals are summed as long before converting to int.
        return ListUtils.partition(filteredUsers, 999)
                .stream()
                .map(filteredUsersPart -> getHitCount(groupDetails, filteredUsersPart))
                .reduce(0L, Long::sum)
                .intValue();
    }

    private long getHitCount(GroupDetails groupDetails, List<String> filteredUsersPart) {
        // A fresh copy is needed for each chunk, because and() and the user clause are appended to
        // the builder; reusing the shared one would keep stacking conditions.
        JqlClauseBuilder clauseBuilderCopy = groupDetails.getClauseBuilderCopy();
        Query query = groupDetails.getUserQueryBuilder().build(filteredUsersPart, clauseBuilderCopy.and());
        return getHitCount(query);
    }

    @SneakyThrows
    private long getHitCount(Query query) {
        // Only the total matters, so the search asks for a single result per page and reads the
        // total hit count.
        PagerFilter<?> pagerFilter = new PagerFilter(1);
        SearchResults<?> searchResults = searchService.search(jiraAuthenticationContext.getLoggedInUser(), query, pagerFilter);
        return searchResults.getTotal();
    }

    /**
     * With base "project = 10000", source "assignee", field ids 3 and 7 and value Sales, this
     * yields: project = 10000 AND issue IN searchFromAD("assignee", "[3,7]", "Sales" ).
     */
    private String createAttributeJqlString(GroupDetails groupDetails, List<UserField> fieldsAd, String attributeValue) {
        String baseQuery = groupDetails.getBaseQueryString();
        String userSource = groupDetails.getUserSource();
        String attributes = fieldsAd.stream()
                .map(UserField::getId)
                .map(Object::toString)
                .collect(Collectors.joining(","));
        return String.format("%s AND issue IN searchFromAD(\"%s\", \"[%s]\", \"%s\" )", baseQuery,
                escapeJqlString(userSource), attributes, escapeJqlString(attributeValue));
    }

    // escapes backslashes and double quotes for use inside a quoted JQL string
    private String escapeJqlString(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; a"b\c becomes a\"b\\c.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Merges by appending the second list into the first and returning the first, which mutates
     * it.
     */
    private BinaryOperator<List<AttributeStatisticsDTO>> listMerge() {
        return (list1, list2) -> {
            list1.addAll(list2);
            return list1;
        };
    }

    /**
     * Holds one attribute name with its statistics and, for user-valued fields, rewrites the
     * values before they are stored.
     */
    private class AttributeResults {
        @Getter
        String attributeName;
        @Getter
        List<AttributeStatisticsDTO> attributeStatistics;

        public AttributeResults(String fieldJiraName, List<UserField> fieldsAd, List<AttributeStatisticsDTO> attributeStatistics) {
            this.attributeName = fieldJiraName;
            // When any grouped field holds users, the values are user keys and are replaced in
            // place by display names; a key with no matching user is left as it is.
            if (hasUserRef(fieldsAd)) {
                attributeStatistics.forEach(attribute -> attribute.setAttribute(userKeyToDisplayName(attribute.getAttribute())));
            }
            this.attributeStatistics = attributeStatistics;
        }

        private boolean hasUserRef(List<UserField> fieldsAd) {
            return fieldsAd.stream().anyMatch(UserField::containsUser);
        }

        private String userKeyToDisplayName(String userKey) {
            ApplicationUser user = userManager.getUserByKey(userKey);
            return user != null ? user.getDisplayName() : userKey;
        }
    }
}

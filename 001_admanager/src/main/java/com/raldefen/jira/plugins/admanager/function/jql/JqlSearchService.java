/*
 * Resolves a search key, value and operator into user matches by handing them to the operator's
 * DbSearchExecutor. A key written as a bracketed list of field ids, such as [3,7], becomes two
 * things: the attribute name of the first field that exists, and a filter that accepts attributes
 * of any listed field found. Any other key is used as the attribute name itself, with a filter
 * that accepts everything.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.service.UserFieldService;
import com.raldefen.jira.plugins.admanager.function.jql.enums.SearchOperator;
import com.raldefen.jira.plugins.admanager.utils.StringUtils;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
@Component
public class JqlSearchService {

    private final UserFieldService userFieldService;

    public List<JqlUserMatch> getSearchResults(String key, String value, SearchOperator operator) {
        // Trimming means " [1,2] " still counts as an id list; key must not be null.
        String trimmedKey = key.trim();
        return isIdsList(trimmedKey)
                ? getUsersByAttrsList(trimmedKey, value, operator)
                : getUsersByAttrNameInJira(trimmedKey, value, operator);
    }

    private boolean isIdsList(String key) {
        return key.startsWith("[") && key.endsWith("]");
    }

    private List<JqlUserMatch> getUsersByAttrsList(String idsList, String value, SearchOperator operator) {
        return getUsersWithAttrValueWithOperator(getAttrIds(idsList), value, operator);
    }

    private List<JqlUserMatch> getUsersByAttrNameInJira(String key, String value, SearchOperator operator) {
        return getUsersWithAttrValueWithOperator(key, value, operator, userAttr -> true);
    }

    private List<Integer> getAttrIds(String idsList) {
        return StringUtils.commaSeparatedStringAsIntList(getIdsString(idsList));
    }

    @Nonnull
    private String getIdsString(String key) {
        // Strips the first and last character, so [12,15] becomes 12,15 and [] becomes an empty
        // string.
        return key.substring(1, key.length() - 1);
    }

    private List<JqlUserMatch> getUsersWithAttrValueWithOperator(List<Integer> fieldsIds, String value, SearchOperator operator) {
        List<UserField> fields = getFields(fieldsIds);
        // Only the first resolved field's name is searched; listed fields with other names only
        // widen the id filter.
        String attrName = getAttrName(fields);
        // Empty when none of the ids resolved to a field, for example [99] with no field 99; in
        // that case no search is made.
        if (attrName.isEmpty()) {
            return Collections.emptyList();
        }
        Predicate<UserAttribute> userAttrPredicate = getMatchOneOfFieldsPredicate(fields);
        return getUsersWithAttrValueWithOperator(attrName, value, operator, userAttrPredicate);
    }

    private Predicate<UserAttribute> getMatchOneOfFieldsPredicate(List<UserField> fields) {
        // Ids are taken from the resolved fields, so ids in the key that matched no field are left
        // out of the filter.
        List<Integer> fieldsIds = fields.stream().map(UserField::getId).collect(Collectors.toList());
        return userAttr -> fieldsIds.contains(userAttr.getFieldId());
    }

    private List<UserField> getFields(List<Integer> fieldsIds) {
        // Ids with no field are skipped without error, and the fields keep the order given in the
        // key.
        return fieldsIds.stream()
                .map(userFieldService::getField)
                .filter(Optional::isPresent).map(Optional::get)
                .collect(Collectors.toList());
    }

    private String getAttrName(List<UserField> fields) {
        return fields.stream().findFirst().map(UserField::getNameInJira).orElse("");
    }

    private List<JqlUserMatch> getUsersWithAttrValueWithOperator(String attribute, String value, SearchOperator operator,
                                                                 Predicate<UserAttribute> userAttrPredicate) {
        // Each operator supplies its own executor, so how value is compared to stored attributes
        // is decided there, not here.
        DbSearchExecutor executor = operator.getDbSearchExecutor();
        return executor.execute(attribute, value, userAttrPredicate);
    }
}

/*
 * Turns a list of user attributes into a map whose keys come from each attribute's field.
 * Attributes are grouped by field, and attributes without a field are dropped. Each group's values
 * are converted and combined by AttributeValuesFormatter, using the value converter and the
 * multi-values collector. Groups whose fields produce the same key are then merged by the
 * duplicates collector. All four strategies are fixed when the collector is built.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.collector;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.AttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.StringLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.formatter.AttributeValuesFormatter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

@Builder(builderClassName = "CollectorBuilder")
@AllArgsConstructor
public class UserAttributesCollector<T, R> {

    /**
     * Defaults to the field's Jira name when the builder is given no key extractor.
     */
    @Builder.Default
    private final Function<UserField, String> keyExtractor = UserField::getNameInJira;
    @NonNull
    private final AttributeValueConverter<T> valueConverter;
    @NonNull
    private final Function<List<T>, R> multiValuesCollector;
    @NonNull
    private final Function<List<R>, R> duplicatesCollector;

    public static UserAttributesCollector<String, String> buildStringMapCollector(StringLdapAttributeValueConverter converter) {
        return buildStringMapCollector(UserField::getNameInJira, converter);
    }

    public static UserAttributesCollector<String, String> buildStringMapCollector(Function<UserField, String> keyExtractor,
                                                                                  StringLdapAttributeValueConverter converter) {
        // The method reference to convertToStringWithKey fits AttributeValueConverter<String>, so
        // user fields keep their raw key and dates use the default locale and zone; requireNonNull
        // rejects a null converter at build time.
        return UserAttributesCollector.<String, String>builder()
                .keyExtractor(keyExtractor)
                .valueConverter(Objects.requireNonNull(converter)::convertToStringWithKey)
                .multiValuesCollector(UserAttributeValuesCollector::joinValues)
                .duplicatesCollector(UserAttributeValuesCollector::joinValues)
                .build();
    }

    /**
     * Collectors.toMap merges pairwise, so three fields sharing key k give
     * duplicatesCollector([duplicatesCollector([a, b]), c]); a null formatted value makes toMap
     * throw NullPointerException.
     */
    public Map<String, R> toMap(@NonNull List<UserAttribute> userAttributes) {
        final Map<UserField, List<UserAttribute>> mapping = getGroupedByField(userAttributes);

        // fields mapping to the same key are merged with the duplicates collector
        return mapping.entrySet().stream()
                .map(entry -> getPair(entry.getKey(), entry.getValue()))
                .collect(Collectors.toMap(Pair::getKey, Pair::getValue,
                        (first, second) -> duplicatesCollector.apply(Arrays.asList(first, second))
                ));
    }

    /**
     * groupingBy makes no promise about the order of its groups, so the order in which duplicates
     * are merged is not fixed either.
     */
    private static Map<UserField, List<UserAttribute>> getGroupedByField(List<UserAttribute> userAttributes) {
        return userAttributes.stream()
                .filter(userAttribute -> userAttribute.getField().isPresent())
                .collect(Collectors.groupingBy(o -> o.getField().get()));
    }

    /**
     * The formatter receives the field's whole attribute list at once, not one value at a time.
     */
    private Pair<String, R> getPair(UserField userField, List<UserAttribute> attrs) {
        final String key = keyExtractor.apply(userField);
        final R value = AttributeValuesFormatter.formatValues(userField, attrs, valueConverter, multiValuesCollector);
        return new ImmutablePair<>(key, value);
    }
}

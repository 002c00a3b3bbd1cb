/*
 * Turns stored user attributes into typed values for one field. Each raw value goes through the
 * converter, and null results are dropped. The rest keep their input order. The second overload
 * hands that list to a caller-supplied function, which builds the final shape.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.formatter;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.AttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class AttributeValuesFormatter {
    public static <T> List<T> formatValues(UserField field, List<UserAttribute> attrs, AttributeValueConverter<T> converter) {
        return attrs.stream()
                .map(UserAttribute::getAttrValue)
                .map(value -> converter.convert(field, value))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public static <T, R> R formatValues(UserField field, List<UserAttribute> attrs, AttributeValueConverter<T> converter, Function<List<T>, R> collector) {
        List<T> result = formatValues(field, attrs, converter);
        return collector.apply(result);
    }
}

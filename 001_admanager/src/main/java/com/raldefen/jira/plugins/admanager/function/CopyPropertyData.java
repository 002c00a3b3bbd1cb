/*
 * Parses a workflow function's stored arguments into copy rules. The four comma-separated strings
 * are treated as parallel columns, and row i is built from the i-th entry of each one.
 */
package com.raldefen.jira.plugins.admanager.function;

import com.raldefen.jira.plugins.admanager.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;
import lombok.Data;

import static java.lang.Integer.parseInt;
import static java.util.Collections.emptyList;
import static java.util.Objects.nonNull;
import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.apache.commons.lang3.StringUtils.isNumeric;

@Data
@AllArgsConstructor
public class CopyPropertyData {

	private int fieldId;
	private String userSource;
	private String targetFieldId;
	private boolean overwriteExistingValue;

	/**
	 * If the four lists differ in length, no rule is returned. Example: ids "3,7", sources
	 * "reporter,assignee", targets "customfield_10001,assignee" and overwrite "true,false" give
	 * two rules. A row whose id is not numeric, or whose source or target is empty, is skipped.
	 */
	public static List<CopyPropertyData> toCopyPropertyData(final Map args) {
		String[] fieldIdArray = toArray(args, Utils.COPY_PROPERTY_FIELD_ID);
		String[] usersFromArray = toArray(args, Utils.COPY_PROPERTY_FROM_USERS);
		String[] copyToCfArray = toArray(args, Utils.COPY_PROPERTY_TO_CF);
		String[] overwriteExistingValueArray = toArray(args, Utils.OVERWRITE_EXISTING_VALUE);

		if (areSameLength(fieldIdArray, usersFromArray, copyToCfArray, overwriteExistingValueArray)) {

			return IntStream.range(0, fieldIdArray.length)
				.mapToObj(i -> createCopyPropertyData(
					fieldIdArray[i],
					usersFromArray[i],
					copyToCfArray[i],
					overwriteExistingValueArray[i]))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		} else {
			return emptyList();
		}
	}

	private static String[] toArray(Map args, String propName) {
		// A missing key becomes an empty string, which splits to one empty entry. split also drops
		// trailing empty entries, so "1,2," yields two.
		String property = defaultString((String) args.get(propName));
		return property.split(",");
	}

	private static boolean areSameLength(Object[]... arrays) {
		int length = arrays[0].length;
		return Arrays.stream(arrays).allMatch(array -> array.length == length);
	}

	private static CopyPropertyData createCopyPropertyData(String fieldIdString, String userFrom, String copyToCf,
														   String overwriteExistingValueString) {
		Integer fieldId = toInteger(fieldIdString);
		// Any value other than "true", ignoring case, gives false.
		boolean overwriteExistingValue = Boolean.parseBoolean(overwriteExistingValueString);

		return isNotEmpty(userFrom) && nonNull(fieldId) && isNotEmpty(copyToCf)
			? new CopyPropertyData(fieldId, userFrom, copyToCf, overwriteExistingValue)
			: null;
	}

	private static Integer toInteger(String id) {
		// Only digit strings parse; an empty or signed value yields null, and that row is skipped.
		return isNumeric(id) ? parseInt(id) : null;
	}

}

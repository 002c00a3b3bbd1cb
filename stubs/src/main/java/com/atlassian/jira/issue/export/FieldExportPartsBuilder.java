// Stand-in for Jira's API type com.atlassian.jira.issue.export.FieldExportPartsBuilder: only the members the plug-in calls.
package com.atlassian.jira.issue.export;

import java.util.Collections;
import java.util.List;

public final class FieldExportPartsBuilder {

    private FieldExportPartsBuilder() {
    }

    /** One column with the given id and label holding one value (no value when it is null). */
    public static FieldExportParts buildSinglePartRepresentation(String id, String itemLabel, String value) {
        List<String> values = value == null ? Collections.emptyList() : Collections.singletonList(value);
        return new FieldExportParts(Collections.singletonList(new FieldExportPart(id, itemLabel, values)));
    }
}

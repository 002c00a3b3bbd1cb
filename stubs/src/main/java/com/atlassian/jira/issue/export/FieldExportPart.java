// Stand-in for Jira's API type com.atlassian.jira.issue.export.FieldExportPart: one column of a field's export.
package com.atlassian.jira.issue.export;

import java.util.List;

public class FieldExportPart {

    private final String id;
    private final String itemLabel;
    private final List<String> values;

    public FieldExportPart(String id, String itemLabel, List<String> values) {
        this.id = id;
        this.itemLabel = itemLabel;
        this.values = List.copyOf(values);
    }

    public String getId() {
        return id;
    }

    public String getItemLabel() {
        return itemLabel;
    }

    public List<String> getValues() {
        return values;
    }
}

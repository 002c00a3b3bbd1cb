// Stand-in for Jira's API type com.atlassian.jira.issue.export.FieldExportParts: the export representation of a field.
package com.atlassian.jira.issue.export;

import java.util.List;

public class FieldExportParts {

    private final List<FieldExportPart> parts;

    public FieldExportParts(List<FieldExportPart> parts) {
        this.parts = List.copyOf(parts);
    }

    public List<FieldExportPart> getParts() {
        return parts;
    }
}

/*
 * Lists the gadget's output formats, each with the display name offered as an option.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum PresentationType {
    TABLE("Table"),
    PIE_CHART("Pie chart"),
    BAR_CHART("Bar chart");

    String typeName;
}

/*
 * In-memory form of a stored configuration built through the Lombok builder. It holds the type as
 * a FieldType enum and the selected fields as a list of integer ids.
 */
package com.raldefen.jira.plugins.admanager.customfield.persistence.entity;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CustomFieldConfiguration {
    private int id;
    private Long cfId;
    private Long fieldConfigId;
    /**
     * Typed form of the Integer id kept in AdCfConf.
     */
    private FieldType fieldType;
    private Long userCfId;
    private Integer userFieldId;
    private String userKey;
    private List<Integer> selectedFields;
    private boolean hideLabels;
    private boolean showInSd;
    private boolean prettyPrint;

    // An empty selection means every field is shown.
    public boolean allFieldsSelected() {return selectedFields.isEmpty(); }

}

/*
 * Pairs a nameInAd with a nameInJira for one user field, plus a description and flags for panel
 * and hover display.
 */
package com.raldefen.jira.plugins.admanager.api.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class UserFieldDTO {

    /**
     * Final, so it has no setter.
     */
    private final int id;
    private int configurationId;
    private String nameInAd;
    private String nameInJira;
    private String description;
    private boolean referenceToUser;
    private boolean showOnPanel;
    private boolean showInHover;

}

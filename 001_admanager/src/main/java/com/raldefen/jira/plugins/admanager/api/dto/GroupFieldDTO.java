/*
 * Pairs a nameInAd with a nameInJira for one group field under a configuration id.
 */
package com.raldefen.jira.plugins.admanager.api.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class GroupFieldDTO {

    private final int id;
    private int configurationId;
    private String nameInAd;
    private String nameInJira;
    private boolean referenceToUser;

}

/*
 * Holds one connection's name, directory id, profile title, enabled flag and its user and group
 * field lists, with Lombok-generated accessors and a builder.
 */
package com.raldefen.jira.plugins.admanager.api.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ConnectionDTO {

    private final int id;
    private String name;
    private Long directoryId;
    private String profileTitle;
    private boolean enabled;
    /**
     * Final, so set once through the builder with no setter.
     */
    private final List<UserFieldDTO> userFields;
    private final List<GroupFieldDTO> groupFields;

}

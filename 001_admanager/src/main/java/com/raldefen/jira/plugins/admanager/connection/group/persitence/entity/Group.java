/*
 * Group value object holding database ID, owning configuration ID, name and DN; outside this
 * package, instances come from the builder.
 */
package com.raldefen.jira.plugins.admanager.connection.group.persitence.entity;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class Group {
    private int id;
    private int configurationId;
    private String groupName;
    private String groupDn;
}

/*
 * Immutable event naming the custom field and field configuration whose cached configuration
 * CFConfigCache removes.
 */
package com.raldefen.jira.plugins.admanager.customfield;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CFConfigChangeEvent {

    @Getter
    private final long customFieldId;

    @Getter
    private final long fieldConfigId;

}

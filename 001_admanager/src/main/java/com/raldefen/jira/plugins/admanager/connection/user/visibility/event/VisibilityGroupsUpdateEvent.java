/*
 * Marker subtype of ADUpdateEvent with no fields; receiving it makes VisibilityGroupsCache clear
 * itself.
 */
package com.raldefen.jira.plugins.admanager.connection.user.visibility.event;

import com.raldefen.jira.plugins.admanager.event.ADUpdateEvent;

public class VisibilityGroupsUpdateEvent extends ADUpdateEvent {
}

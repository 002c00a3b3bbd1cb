/*
 * Marker type with no members, implemented by the synchronization progress events.
 */
package com.raldefen.jira.plugins.admanager.synchronization.event;

public interface AdEvent {
}

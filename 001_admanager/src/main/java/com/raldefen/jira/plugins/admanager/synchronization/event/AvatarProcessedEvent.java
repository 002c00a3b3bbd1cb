/*
 * Immutable event holding a configuration id; StateUpdateListener turns each one into a progress
 * increment.
 */
package com.raldefen.jira.plugins.admanager.synchronization.event;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class AvatarProcessedEvent implements AdEvent {
	private final int configurationId;
}

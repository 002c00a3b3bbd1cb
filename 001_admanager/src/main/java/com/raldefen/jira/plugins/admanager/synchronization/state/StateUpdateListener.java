/*
 * Bridges the event bus to the synchronization state manager. Both AvatarProcessedEvent and
 * AttributeProcessedEvent increment the processed counter of the configuration id they carry. The
 * listener registers itself with EventPublisher once Spring has set its properties and unregisters
 * on destroy, so handlers fire only while the bean is alive. SynchronizationStateCachedManager
 * ignores increments for configurations that have no live state.
 */
package com.raldefen.jira.plugins.admanager.synchronization.state;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.synchronization.event.AttributeProcessedEvent;
import com.raldefen.jira.plugins.admanager.synchronization.event.AvatarProcessedEvent;

import jakarta.inject.Inject;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class StateUpdateListener implements InitializingBean, DisposableBean {

    private final SynchronizationStateManager synchronizationStateManager;
    @ComponentImport
    private final EventPublisher eventPublisher;

    @EventListener
    public void onAvatarProcessedEvent(AvatarProcessedEvent event) {
        // One event counts as exactly one processed object, whatever the avatar outcome was.
        int configurationId = event.getConfigurationId();
        synchronizationStateManager.incrementStateCounter(configurationId);
    }

    @EventListener
    public void onAttributeProcessedEvent(AttributeProcessedEvent event) {
        int configurationId = event.getConfigurationId();
        synchronizationStateManager.incrementStateCounter(configurationId);
    }

    @Override
    public void destroy() {
        // Unregistering stops the publisher from delivering events to a destroyed bean.
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() {
        // Registering here rather than in the constructor ensures the injected dependencies are
        // set before any event arrives.
        eventPublisher.register(this);
    }
}

// Stand-in for Atlassian Event's API type com.atlassian.event.api.EventPublisher: only the members the plug-in calls.
package com.atlassian.event.api;

public interface EventPublisher {

    /** Calls the {@link EventListener} methods of the registered listeners whose parameter type accepts the event. */
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}

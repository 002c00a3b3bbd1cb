// Stand-in for Atlassian Plugins' API type com.atlassian.plugin.web.ContextProvider: only the members the plug-in calls.
package com.atlassian.plugin.web;

import java.util.Map;

/** Gives the Velocity context of a web module (e.g. a web panel); the host calls {@code init} once, then per render. */
public interface ContextProvider {

    /** @param params the module's {@code <param>}s from the plug-in descriptor */
    void init(Map<String, String> params);

    /** @return the context to render with, made from the host's context (e.g. {@code profileUser}, {@code currentUser}) */
    Map<String, Object> getContextMap(Map<String, Object> context);
}

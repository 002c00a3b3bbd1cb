// Stand-in for SAL's API type com.atlassian.sal.api.lifecycle.LifecycleAware: only the members the plug-in calls.
package com.atlassian.sal.api.lifecycle;

/** A component told by the host when the application (with the plug-in) has started and when it stops. */
public interface LifecycleAware {

    void onStart();

    void onStop();
}

// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {

    void onStart();

    void onStop();
}

// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.event.api;

public interface EventPublisher {

    void register(Object listener);

    void unregister(Object listener);
}

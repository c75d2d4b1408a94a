// Stand-in for the host (not the real API): registers this part of the host with the host.
package standin.servicedesk;

import standin.Host;

public final class ServiceDeskApp {

    private ServiceDeskApp() {
    }

    public static void register(Host host) {
    }
}

// Stand-in for the host (not the real API): registers this part of the host with the host.
package standin.apps;

import standin.Host;

public final class OutsideApps {

    private OutsideApps() {
    }

    public static void register(Host host) {
    }
}

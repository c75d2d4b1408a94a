// Stand-in for the host (not the real API): registers this part of the host with the host.
package standin.agile;

import standin.Host;

public final class AgileApp {

    private AgileApp() {
    }

    public static void register(Host host) {
    }
}

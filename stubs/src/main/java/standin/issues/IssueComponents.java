// Stand-in for the host (not the real API): registers this part of the host with the host.
package standin.issues;

import standin.Host;

public final class IssueComponents {

    private IssueComponents() {
    }

    public static void register(Host host) {
    }
}

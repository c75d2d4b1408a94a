// Stand-in for the host (not the real API): only what the plug-ins call.
package net.java.ao;

public interface EntityManager {

    DatabaseProvider getProvider();
}

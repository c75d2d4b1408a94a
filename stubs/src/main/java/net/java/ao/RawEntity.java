// Stand-in for the host (not the real API): only what the plug-ins call.
package net.java.ao;

public interface RawEntity<T> {

    void save();

    EntityManager getEntityManager();
}

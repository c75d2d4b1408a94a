/*
 * Defers no-argument method calls on other plugins' components until DBMgr has finished
 * initializing. registerCallback runs a call at once when the database is already up and queues it
 * otherwise. notifyPendings drains the queue in registration order once DBMgr reports initialized,
 * and leaves it untouched before then.
 */
package com.norlafen.jira.jdbc;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.tuple.Triple;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitCallbackMgr {

    private final static Logger log = LoggerFactory.getLogger(InitCallbackMgr.class);
    private static InitCallbackMgr instance;
    /**
     * LinkedHashSet keeps registration order and drops a repeated (plugin, module, method) triple,
     * so one registered twice while pending runs only once.
     */
    private final Set<Triple<String, String, String>> pendingCallbacks = new LinkedHashSet<>();

    /**
     * The constructor stores itself as the singleton; getInstance relies on this instead of
     * assigning the result.
     */
    private InitCallbackMgr() {
        instance = this;        
    }

    public static InitCallbackMgr getInstance() {
        if (instance == null) 
            new InitCallbackMgr();        
        return instance;
    }
    
    public void registerCallback (String pluginKey, String moduleName, String methodName) {
        if (DBMgr.getInstance().isInitialized()) {            
            invokeCallback(pluginKey, moduleName, methodName);
        } else {            
            pendingCallbacks.add(Triple.of(pluginKey, moduleName, methodName));
        }
    }

    /**
     * Any failure, including a component or method that is not found, is logged and not thrown, so
     * one bad callback does not stop the rest of the queue.
     */
    private void invokeCallback(String pluginKey, String moduleName, String methodName) {
        try {
                    // Look up the plugin component by moduleName and
                    // invoke the no-argument method methodName on it.
                    Object module = PluginUtils.getPluginComponent(pluginKey, moduleName);
                    Method method = module.getClass().getMethod(methodName);
                    method.invoke(module);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }
                
    public void notifyPendings() {                        
        // A database that failed to start keeps the callbacks pending.
        if (!DBMgr.getInstance().isInitialized()) {
            return;
        }
        for(Triple<String, String, String> entry : pendingCallbacks) {            
            invokeCallback(entry.getLeft(), entry.getMiddle(), entry.getRight());
        }        
        // Cleared only after every entry has been attempted, failed ones included.
        pendingCallbacks.clear();
    }
                    

}

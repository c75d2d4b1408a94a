package com.norlafen.jira.jdbc;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitCallbackMgr {

    private final static Logger log = LoggerFactory.getLogger(InitCallbackMgr.class);
    private static InitCallbackMgr instance;
    private final Map<String, Pair<String, String>> pendingCallbacks = new HashMap<>();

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
            Pair<String, String> entryPoint = Pair.of(moduleName, methodName);
            pendingCallbacks.put(pluginKey, entryPoint);
        }
    }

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
        for(Map.Entry<String, Pair<String, String>> entry : pendingCallbacks.entrySet()) {            
            Pair<String, String> entryPoint = entry.getValue();
            invokeCallback(entry.getKey(), entryPoint.getLeft(), entryPoint.getRight());
        }        
        pendingCallbacks.clear();
    }
                    

}

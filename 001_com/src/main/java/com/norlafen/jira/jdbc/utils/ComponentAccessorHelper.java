package com.norlafen.jira.jdbc.utils;

import com.atlassian.jira.component.ComponentAccessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread cache of JIRA services and components.
 **/
public class ComponentAccessorHelper {

    // Singleton
    private ComponentAccessorHelper() {
        // The constructor stores itself in the static field, so getInstance returns this field
        // rather than the result of new.
        instance = this;
    }

    private static ComponentAccessorHelper instance;

    public static ComponentAccessorHelper getInstance() {
        if (instance == null) {
            new ComponentAccessorHelper();
        }
        return instance;
    }

    // -- SERVICES --
    private final ThreadLocal<Map<Class<?>, Object>> serviceThreadLocal =
        new ThreadLocal<Map<Class<?>, Object>>() {
            @Override
            protected Map<Class<?>, Object> initialValue() {
                return new HashMap<Class<?>, Object>();
            }
        };

    /**
     * Cached per calling thread. A null lookup result is stored but not treated as a hit, so a
     * missing service is looked up again on each call.
     */
    public Object getService(Class<?> c) {

        Map<Class<?>, Object> cachedServices = serviceThreadLocal.get();

        Object cachedService = cachedServices.get(c);
        if (cachedService != null) {
            return cachedService;
        } else {
            Object service = ComponentAccessor.getOSGiComponentInstanceOfType(c);
            cachedServices.put(c, service);
            return service;
        }
    }

    // -- OTHER COMPONENTS --
    private final ThreadLocal<Map<String, Map<String, Object>>> componentThreadLocal =
        new ThreadLocal<Map<String, Map<String, Object>>>() {
            @Override
            protected Map<String, Map<String, Object>> initialValue() {
                return new HashMap<String, Map<String, Object>>();
            }
        };

    /**
     * Looks up a component by class name and caches the class and object
     * under "class" and "object", keyed by the class name.
     */
    public Map<String, Object> getComponent(String className) throws ClassNotFoundException {
        Map<String, Map<String, Object>> cachedComponents = componentThreadLocal.get();

        Map<String, Object> cachedComponent = cachedComponents.get(className);

        if (cachedComponent != null) {
            // An entry with no class is a class that did not load: every call throws. An entry
            // with a class but no object is returned as the first call returned it.
            if (cachedComponent.get("class") == null) {
                throw new ClassNotFoundException(className);
            }
            return cachedComponent;
        } else {
            Map<String, Object> pair = new HashMap<String, Object>();

            // Give OSGi the chance to interpret the class name
            try {
                pair.put("class", ComponentAccessor.getComponentClassManager()
                    .loadClass(className));
            } catch (ClassNotFoundException e) {
                // The failed load is cached with a null class and no object, so later calls throw
                // instead of retrying the load.
                pair.put("class", null);
                cachedComponents.put(className, pair);
                throw e;
            }

            // The OSGi strategy:
            pair.put("object", ComponentAccessor.getOSGiComponentInstanceOfType((Class<?>) pair
                .get("class")));
            // The secondary lookup runs only when the OSGi lookup finds nothing.
            if (null == pair.get("object")) {
                // The secondary strategy:
                pair.put("object", ComponentAccessor.getComponent((Class<?>) pair.get("class")));
            }

            // Allow component object to be null
            cachedComponents.put(className, pair);

            return pair;
        }
    }

    /**
     * Clears both caches for the current thread only. Without this, a pooled thread keeps its
     * entries for its next task.
     */
    public void remove() {
        serviceThreadLocal.remove();
        componentThreadLocal.remove();
    }
}

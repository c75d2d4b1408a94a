package com.norlafen.jira.jdbc.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Helpers that call methods by name on objects whose types are reached only through reflection.
 */
public class ReflectionUtils {
    
    public static Map<String, Object> getComponentForClassName(final String className) throws ClassNotFoundException {
        return ComponentAccessorHelper.getInstance().getComponent(className);
    }
    
    /**
     * getMethod sees only public methods, including inherited ones. A null parametersTypes selects
     * the no-argument overload, and a null params passes no arguments. Lookup and invocation
     * exceptions reach the caller.
     */
    public static Object invokeMethod (Class<?> clazz, final String methodName, 
            final Class<?> [] parametersTypes, final Object obj, final Object [] params) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Method method = null;
        Object result = null;
      
        if (null != parametersTypes) {
            method = clazz.getMethod(methodName, parametersTypes);
        } else {
            method = clazz.getMethod(methodName);
        }
        
        if (null != method) {
            // A public method declared on a non-public class cannot be invoked reflectively
            // without this.
            method.setAccessible(true);
            result = method.invoke(obj, null !=params ? params : new Object[] {});
        }
        
        return result;
    } 
        
    /**
     * Only interfaces declared directly by the object's own class are checked, not those of
     * superclasses. Both the binary name and the canonical name are accepted; they differ for
     * nested types, e.g. Outer$Inner and Outer.Inner. Returns null when nothing matches.
     */
    public static Class <?> getInterfaceByName(final Object obj, final String interfaceName) {
        final Class <?> [] theInterfaces = obj.getClass().getInterfaces(); 
        for(final Class <?> interfaze: theInterfaces) {
            if (interfaze.getName().equals(interfaceName) || interfaze.getCanonicalName().equals(interfaceName)) {
                return interfaze;
            }
        }
        return null;
    }  
    
    /*
     * Tries two calls to the same method with different overload parameters. 
     */
    public static Object tryTwoCallsWithDifferentParameters (final Object theObject, final String methodName, 
            final Class<?> [] paramTypes1, final Class<?> [] paramTypes2, final Object [] paramValues1, final Object [] paramValues2) {
        Object result = null;
    
        // Any exception from the first call triggers the second, including one thrown inside the
        // invoked method. If both fail the result is null, the same as a method that returns null.
        try {
            result = 
                    ReflectionUtils.invokeMethod(theObject.getClass(), methodName, paramTypes1, theObject, paramValues1);
        } catch (final Exception e1) {
            try {
                result = 
                        ReflectionUtils.invokeMethod(theObject.getClass(), methodName, paramTypes2, theObject, paramValues2);
            } catch (final Exception e2) {
                 result = null;
            }
        }
        return result;    
    }  
    
    /**
     * Fugue Either extraction via refletcion.
     * - getOrNull exists on Left and on Right objects
     * - if isRight cannot be called, the object itself is returned
     * 
     * @param objEither a either Left object or Right object (depending on the status - Success of failor)
     * @return the value if the Either is Right, null if is Left, or the object itself if the reflective calls fail
     */
    public static Object extractObjectFromFugueEither (final Object objEither) {
        Object obj = null;
        
        if (null != objEither) {
            try { 
                // Any reflective failure falls to the catch, which returns the input unchanged, so
                // objects without isRight pass through as they are.
                boolean isRigth = (boolean) ReflectionUtils.invokeMethod(objEither.getClass(), "isRight", null, objEither, null);
              
                // A Left yields null; getOrNull is called only on a Right.
                if (isRigth) {
                    obj = ReflectionUtils.invokeMethod(objEither.getClass(), "getOrNull", null, objEither, null);                                     
                }
            
            } catch (Exception e) {
                try {
                    obj = objEither;
                }  catch (Exception e2) {
                    // Do NOTHING;
                }
            }
        }
        
        return obj;
    }
    
    /**
     * Fugue Option extraction via refletcion.
     * - uses isDefined and getOrNull
     * 
     * @param objOption a Fugue Option
     * @return Object the object or null
     */
    public static Object extractObjectFromFugueOption (final Object objOption) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object obj = null;
        
        // Unlike the Either variant, reflective failures reach the caller. A null input returns
        // null.
        if (null != objOption) {         
              boolean isDefined = (boolean) ReflectionUtils.invokeMethod(objOption.getClass(), "isDefined", null, objOption, null);
              
              if (isDefined) {
                  obj = ReflectionUtils.invokeMethod(objOption.getClass(), "getOrNull", null, objOption, null);                                     
              }
        }
        
        return obj;
    }
    
    /**
     * java Optional extraction via refletcion.
     * - uses isPresent and get
     * 
     * @param objOptional a java Optional
     * @return Object the object or null
     */
    public static Object extractObjectFromOptional (final Object objOptional) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        Object obj = null;
        
        // This works on any object with public isPresent and get methods, not only
        // java.util.Optional.
        if (null != objOptional) {         
              boolean isPresent = (boolean) ReflectionUtils.invokeMethod(objOptional.getClass(), "isPresent", null, objOptional, null);
              
              if (isPresent) {
                  obj = ReflectionUtils.invokeMethod(objOptional.getClass(), "get", null, objOptional, null);                                     
              }
        }
        
        return obj;
    }

}

package com.norlafen.jira.jdbc.schema;

import com.norlafen.jira.jdbc.PluginUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.h2.tools.SimpleResultSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class loads data from other plugins into result sets of the embebded database.
 * 
 */
public class SchemaX extends Schema
{
	private static final Logger log = LoggerFactory.getLogger(SchemaX.class);
	
	public static ResultSet getPluginData(Connection conn, Object[] cols, SimpleResultSet rs, String[] pluginData)
	throws SQLException
	{
		// pluginData holds, in order, the plugin key, component name and method name.
		List<Object[]> rows = invokePlugin(conn, pluginData[0], pluginData[1], pluginData[2], cols);
		for (Object[] row : rows)
		{
			// Each row must match the column order of the target result set.
			rs.addRow(row);
		}
		
		return rs;
	}
	
	/**
	 * Method to interface with other plugins, using an specific API. Those APIs do not use SimpleResultSet instances, but 
	 * instead they use a List of Object[]. This method is used to makes a bridge between the two kind of APIs to work toguether.
	 * 
	 * @param conn
	 * 		The connection, passed on when the API method accepts it
	 * @param pluginKey 
	 * 		The key of the plugin
	 * @param componentName
	 * 		The name of the component that provides the API
	 * @param methodName
	 * 		The method 
	 * @param columns
	 * 		The columns to search
	 * 
	 * @return
	 * 		Returns the list of Object[]
	 * @throws SQLException if the method cannot be found or fails
	 */
    public static List<Object[]> invokePlugin(Connection conn, String pluginKey, String componentName, String methodName, Object[] columns)
    throws SQLException
    {
        Object component = PluginUtils.getPluginComponent(pluginKey, componentName);
        
        Method method = null, methodLegacy = null;
        
        try
        {
        	try
        	{
        		// Prefer the API method that takes the connection, fall back to the legacy one.
        		method = component.getClass().getMethod(methodName, new Class[]{Connection.class, Object[].class});
        	}
        	catch (NoSuchMethodException ex)
        	{
        		// Used only when no (Connection, Object[]) method exists. If this lookup fails
        		// too, the NoSuchMethodException becomes an SQLException.
        		methodLegacy = component.getClass().getMethod(methodName, new Class[]{Object[].class});
        	}
            
            if (method != null)
            {
            	return (List<Object[]>) method.invoke(component, new Object[]{conn, columns});
            }
            
            // The legacy method gets no connection, only the search columns.
            return (List<Object[]>) methodLegacy.invoke(component, new Object[]{columns});
        }
        catch (InvocationTargetException ex)
        {
        	// Unwrapping passes the plugin's own error message to the SQL caller.
        	throw new SQLException(ex.getTargetException().getMessage());
        }
        catch (Exception ex)
        {
        	throw new SQLException(ex.getMessage());
        }
    }
}

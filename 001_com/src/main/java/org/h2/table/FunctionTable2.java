/*
 * Backs a table whose rows come from calling a Java function alias named by the first table-engine
 * parameter. FunctionIndex2 passes the lookup row to getResult, which builds an empty result set
 * with this table's columns and hands the alias the constrained column values, that result set
 * and, when more engine parameters exist, three extra strings. getResult then copies the returned
 * JDBC result set into an H2 LocalResult. Only the column layout comes back while DBMgr is not
 * initialized, when no user is logged in, or when the user is inactive. For cached connections on
 * cached tables, DBCacheMgr results keyed by user, schema, table, column values and connection id
 * are reused or stored.
 */
package org.h2.table;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.norlafen.jira.jdbc.DBMgr;
import com.norlafen.jira.jdbc.PluginConnectionPool;
import com.norlafen.jira.jdbc.cache.DBCacheMgr;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import org.h2.api.ErrorCode;
import org.h2.command.ddl.CreateTableData;
import org.h2.engine.Database;
import org.h2.engine.FunctionAlias;
import org.h2.engine.Session;
import org.h2.expression.Expression;
import org.h2.expression.ExpressionColumn;
import org.h2.expression.ValueExpression;
import org.h2.expression.function.FunctionCall;
import org.h2.expression.function.JavaFunction;
import org.h2.index.FunctionIndex2;
import org.h2.index.Index;
import org.h2.index.IndexType;
import org.h2.message.DbException;
import org.h2.result.LocalResult;
import org.h2.result.LocalResultImpl;
import org.h2.result.ResultInterface;
import org.h2.result.SearchRow;
import org.h2.tools.SimpleResultSet;
import org.h2.value.DataType;
import org.h2.value.TypeInfo;
import org.h2.value.Value;
import org.h2.value.ValueArray;
import org.h2.value.ValueNull;
import org.h2.value.ValueResultSetLegacy;
import org.h2.value.ValueString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the function table FUNCTION_TABLE2
 */
public class FunctionTable2 extends VirtualConstructedTable {
	
	/**
	 * Shared context used on each call to find the logged-in user who becomes the cache key and
	 * gates execution.
	 */
	public final static JiraAuthenticationContext jiraAuthenicationContext = ComponentAccessor.getJiraAuthenticationContext();

	/**
	 * Filled by addIndex and returned as is by getIndexes; the scan index is never added here.
	 */
	private final ArrayList<Index> indexes;
    private static final Logger log = LoggerFactory.getLogger(FunctionTable2.class);
    private final FunctionAlias functionAlias;
    private final CreateTableData data;

    /**
     * Engine parameter 0 names the alias. A missing parameter or an unknown alias raises
     * FUNCTION_ALIAS_NOT_FOUND_1 with the current command in the message.
     */
    public FunctionTable2(CreateTableData data) {
        super(data.schema, 0, data.tableName);
        this.data = data;
        this.indexes = new ArrayList<Index>();
        
        if (data.tableEngineParams.size() < 1) {
			throw DbException.get(ErrorCode.FUNCTION_ALIAS_NOT_FOUND_1, "Missing FunctionTable name parameter in "+ data.session.getCurrentCommand());
		}
        
        String functionTableName = data.tableEngineParams.get(0);
        
		this.functionAlias = data.schema.findFunction(functionTableName);
		if (functionAlias == null) {
			throw DbException.get(ErrorCode.FUNCTION_ALIAS_NOT_FOUND_1, "The FunctionTable does not exist: "+data.session.getCurrentCommand());
		}
        
        Column[] cols = new Column[data.columns.size()];
        data.columns.toArray(cols);
        setColumns(cols);
    }

    @Override
    public Index addIndex(Session session, String indexName, int indexId,
            IndexColumn[] cols, IndexType indexType, boolean create,
            String indexComment) {
        
        // Every index is a FunctionIndex2, so each lookup ends in getResult with that index's
        // search row.
        Index index = new FunctionIndex2(this,indexName,cols,indexType);
        indexes.add(index);
        
        return index;
    }
    
    @Override
    public Index getScanIndex(Session session) {
        // A new scan index over all columns is built on each call.
        return new FunctionIndex2(this,null,IndexColumn.wrap(columns),
                IndexType.createScan(false));
    }

    @Override
    public ArrayList<Index> getIndexes() {
        return indexes;
    }
    
    /**
     * Builds the JDBC result set first, then copies it into an H2 result.
     */
    public ResultInterface getResult(Session session,SearchRow target) {
    	return resultSet2LocalResult(session,getResultSet(session, target));
    }
    
    
    /**
     * Reads rs to its end, copying each row into a new LocalResult whose columns are all visible,
     * and closes it with done(), so the source is consumed.
     */
    public static LocalResult mem2CachedResult(Session session,ResultInterface rs) {
		Expression[] cols = Expression.getExpressionColumns(session, rs);
		int columnCount = cols.length;
	    LocalResult impl = new LocalResultImpl(session, cols, columnCount, columnCount);
		while (rs.next()) {
	        Value[] row = rs.currentRow();
	        impl.addRow(row);
	    }
	    impl.done();
	    
	    return impl;
	}
    
    /**
     * Column label, type, precision, scale and display size come from the JDBC metadata. Each cell
     * is then converted to its column's H2 value type, and an SQLException is rethrown as a
     * DbException.
     */
    private ResultInterface resultSet2LocalResult(Session session,ResultSet res) {
    	try {
	    	ResultSetMetaData meta = res.getMetaData();
	    	int columnCount = meta.getColumnCount();
	    	Expression[] cols = new Expression[columnCount];
			// set up the column types
	        Database db = session == null ? null : session.getDatabase();
	        
	        for (int i = 0; i < columnCount; i++) {
				// JDBC columns are numbered from 1, hence i+1 for H2's 0-based array.
				String name = meta.getColumnLabel(i+1);
				int type = DataType.getValueTypeFromResultSet(meta, i+1);
				int precision = meta.getPrecision(i+1);
				int scale = meta.getScale(i+1);
				int displaySize = meta.getColumnDisplaySize(i+1);
	
				Column col = new Column(name, new TypeInfo(type, precision, scale, displaySize, null));
				Expression expr = new ExpressionColumn(db, col);
				cols[i] = expr;
	        }
	        
	        LocalResult impl = new LocalResultImpl(session, cols, columnCount, columnCount);
	        while (res.next()) {
	            Value[] list = new Value[columnCount];
	            for (int j = 0; j < columnCount; j++) {
	                // The type is read back from the result, so every cell is converted to the
	                // type declared for its column.
	                int type = impl.getColumnType(j).getValueType();
	                list[j] = DataType.convertToValue(session, res.getObject(j + 1), type);
	            }
	            impl.addRow(list);
	        }
	        impl.done();
	        
	        return impl;
    	} catch(SQLException e) {
    		throw DbException.convert(e);
    	}
    }
    
    
    /**
     * Returns the layout-only result set srs in the early exits, the alias's result set, or srs
     * filled from the cache.
     */
    private SimpleResultSet getResultSet(Session session,SearchRow target) {
    	SimpleResultSet srs = new SimpleResultSet();
		
		// Table structure
		for (int i = 0; i < getColumns().length; i++) {
			Column c = getColumn(i);
			srs.addColumn( c.getName(), c.getDataType().sqlType, c.getPrecisionAsInt(), c.getType().getScale());
		}
		
		// Only the table structure is returned until the database manager is initialized
		if (!DBMgr.getInstance().isInitialized()) {
			return srs;
		}
    	
		if (session.getCurrentCommand()!=null) { // Sometimes the current command is not populated
			session.checkCanceled();
		}
		
    	Value[] values=null;
    	
    	// Without a search row every column is SQL NULL. With one, null values become SQL NULL
    	// too, and columns past the row's column count stay Java null.
    	if (target==null) {
			values = new Value[getColumns().length];
			for (int i=0;i<values.length;i++) {
				values[i]=ValueNull.INSTANCE;
			}
		} else {
			values = new Value[getColumns().length];
			for (int i=0;i<target.getColumnCount();i++) {
				values[i] = (target.getValue(i) == null) ? ValueNull.INSTANCE : target.getValue(i);
			}
		}
    	
		Expression[] args=null;
		
    	// With more than one engine parameter, exactly parameters 1 to 3 are passed, so such
    	// tables need at least four parameters, and any beyond the fourth are not used.
    	if (data.tableEngineParams.size()==1) {
    		args = new Expression[] {
					ValueExpression.get(ValueArray.get(values)),
					ValueExpression.get(ValueResultSetLegacy.get(srs)) };
    	} else {
    		ArrayList<String> params = data.tableEngineParams;
    		
    		args = new Expression[] {
					ValueExpression.get(ValueArray.get(values)),
					ValueExpression.get(ValueResultSetLegacy.get(srs)),
					ValueExpression.get(ValueArray.get(new Value[]{ValueString.get(params.get(1)),ValueString.get(params.get(2)),ValueString.get(params.get(3))})) };
    	}
    	
    	
    	// These column values, read back from the first argument, form part of the cache key.
    	Value[] columnValues = ((ValueArray)args[0].getValue(session)).getList();
    	
    	String username = null;
    	
		ApplicationUser appUser = jiraAuthenicationContext.getLoggedInUser();
		if (appUser!=null) {
			// An inactive user gets only the layout, without running the alias.
			if (!appUser.isActive())
				return srs;
			
			username=appUser.getUsername();
		}

		// The connection id is part of both the cache lookup and the cache save.
		int connectionid = PluginConnectionPool.ConnectionWrapper.getConnectionId(session);
		
		if (username == null) {
			return srs;
		}
    	
    	// The cache is used only when the connection is marked cached and the table is registered
    	// as cached. A miss runs the alias and stores its rows with the run time in milliseconds.
    	if ((PluginConnectionPool.ConnectionWrapper.isConnectionCached(session)) && DBCacheMgr.getInstance().isTableCached(data.schema.getName(),data.tableName)) {
    		Long cacheId = DBCacheMgr.getInstance().getCacheId(username, data.schema.getName(), data.tableName, getColumns(),columnValues, connectionid);
			if (cacheId == null) {
	    		// La consulta es cacheable
	    		long initialTime = System.currentTimeMillis();
	    		srs = executeFunctionAlias(session, args);
	    		long execTime = System.currentTimeMillis() - initialTime;
	    		DBCacheMgr.getInstance().saveToCahe(session, username, data.schema.getName(), data.tableName, columns, columnValues, srs, connectionid, execTime, false);
	    			
	    		return srs;
			} else {				
				try {
					// Fills srs, which already holds the column layout, with the stored rows; if
					// loading fails, the alias runs directly instead.
					DBCacheMgr.getInstance().loadCahedResults(session,srs,data.schema.getName(),data.tableName,cacheId,username,connectionid);
				} catch (SQLException e) {
					return executeFunctionAlias(session,args);					
				}
				return srs;
			}
    	} else {
    		return executeFunctionAlias(session,args);
    	}
    }
    
    /**
     * The alias must return a result set, otherwise error 90000 is raised. A null result yields the
     * table's layout that was handed to the alias.
     */
    private SimpleResultSet executeFunctionAlias(Session session,Expression[] args) {
		// The JavaFunction is built only to check the declared return type; the actual call goes
		// through invoke.
		FunctionCall function = new JavaFunction(functionAlias, args);
		
		int type = function.getValueType();
		if (type != Value.RESULT_SET) {
			throw DbException.get(ErrorCode.FUNCTION_MUST_RETURN_RESULT_SET_1, function.getName());
		}
		
		ResultSet result = invoke(session, args);
		Value v = ValueResultSetLegacy.get(result != null ? result : (ResultSet) args[1].getValue(session).getObject());
		if (v == ValueNull.INSTANCE) {
			return null;
		}
		if (v == null) {
			return null;
		}
		
		// The cast means the alias must return a SimpleResultSet, or the empty one it was given.
		return (SimpleResultSet) ((ValueResultSetLegacy)v).getResultSet();
    }
    
    /**
     * Calls the alias's Java method. H2 would read the result set that the method returns into rows
     * of its own, so the method is called here and its own result set comes back unread.
     */
    private java.sql.ResultSet invoke(Session session, Expression[] args) {
		// Reads the private method field of JavaMethod by reflection. A new connection goes first
		// when the method declares one, then the arguments follow in order, and the static method
		// is invoked with a null target. A failure inside the method is converted with the Java
		// method's name.
		FunctionAlias.JavaMethod javaMethod = functionAlias.findJavaMethod(args);
		try {
			java.lang.reflect.Field field = FunctionAlias.JavaMethod.class.getDeclaredField("method");
			field.setAccessible(true);
			java.lang.reflect.Method method = (java.lang.reflect.Method) field.get(javaMethod);
			Class<?>[] types = method.getParameterTypes();
			Object[] params = new Object[types.length];
			int p = 0;
			if (javaMethod.hasConnectionParam()) {
				params[p++] = session.createConnection(false);
			}
			for (Expression arg : args) {
				Object o = arg.getValue(session).getObject();
				// An Object[] that does not fit the parameter is copied into an array of the
				// parameter's component type; for example, a String[] parameter receives a
				// String[] holding the same elements.
				if (o instanceof Object[] && !types[p].isInstance(o)) {
					Object[] list = (Object[]) o;
					o = java.lang.reflect.Array.newInstance(types[p].getComponentType(), list.length);
					System.arraycopy(list, 0, o, 0, list.length);
				}
				params[p++] = o;
			}
			return (java.sql.ResultSet) method.invoke(null, params);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw DbException.convertInvocation(e, functionAlias.getJavaMethodName());
		} catch (ReflectiveOperationException e) {
			throw DbException.convert(e);
		}
    }

    /**
     * Results depend on the user, the cache and the alias, so the same query may return different
     * rows.
     */
    @Override
    public boolean isDeterministic() {
        return false;
    }

    @Override
    public boolean canGetRowCount() {
        return false;
    }

    /**
     * Row counts are unknown before the alias runs, so 0 is reported along with canGetRowCount
     * false.
     */
    @Override
    public long getRowCount(Session session) {
        return 0;
    }

    @Override
    public long getRowCountApproximation() {
        return 0;
    }

    @Override
    public boolean canReference() {
        return true;
    }

    @Override
    public boolean canDrop() {
        return true;
    }

	/**
	 * Rows are produced only through getResult with a search row; this variant returns null.
	 */
	@Override
	public ResultInterface getResult(Session session) {
		return null;
	}

	@Override
	public TableType getTableType() {
		return TableType.TABLE;
	}
}

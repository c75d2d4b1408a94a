/*
 * Wraps GET calls to the "/rest/zapi/latest" REST endpoints and turns their JSON, via Gson, into
 * test-step, cycle, folder, execution, step-result and defect data. Every public method builds a
 * path and query string and sends it through executeGETMethod, which delegates to the shared
 * RESTClient with a JSON Content-Type header and rewrites some failures into new SQLExceptions
 * that keep the original error code. Several callers then compare that code against values such as
 * 400, 406 or 500 to return an empty list or null instead of rethrowing. A single instance comes
 * from getInstance, and its only state is the header map filled in the constructor.
 */
package expert.marketplace.jira.zephyrclients;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.norlafen.jira.jdbc.http.RESTClient;

import expert.marketplace.jira.zephyr.model.ZephyrCycle;
import expert.marketplace.jira.zephyr.model.ZephyrExecution;
import expert.marketplace.jira.zephyr.model.ZephyrExecutions;
import expert.marketplace.jira.zephyr.model.ZephyrFolder;
import expert.marketplace.jira.zephyr.model.ZephyrStep;
import expert.marketplace.jira.zephyr.model.ZephyrStepResult;
import expert.marketplace.jira.zephyr.model.ZephyrSteps;
import expert.marketplace.jira.zephyr.model.ZephyrTestIssueType;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the minimum subset of Zephyr's REST webservices necessary to fetch test cases and related execution
 * data.
 *
 */
public class ZephyrRESTClient {
	private final static Logger log = LoggerFactory.getLogger(ZephyrRESTClient.class);
	
	/**
	 * Assigned by the constructor itself, so getInstance only has to test it for null.
	 */
	private static ZephyrRESTClient instance = null;
	
	/**
	 * Headers sent with every request; the constructor puts the single Content-Type entry, and
	 * nothing changes it afterwards.
	 */
	private final Map<String,String> customHeaders = new HashMap<String,String>();
	
	private ZephyrRESTClient() throws SQLException{
		ZephyrRESTClient.instance = this;
		customHeaders.put("Content-Type", "application/json");
	}

	
	/**
	 * Creates the instance on the first call only; every later call returns that same object.
	 */
	static public ZephyrRESTClient getInstance() throws SQLException{
		if (ZephyrRESTClient.instance==null)
			new ZephyrRESTClient();
		
		return ZephyrRESTClient.instance;
	}
	
	/**
	 * Maps failures in three ways: error code 404 becomes a message naming the requested path;
	 * otherwise a non-null SQL state is read as a JSON error document, and its errorDesc, or error
	 * when errorDesc is absent, becomes the message; any other exception is rethrown unchanged.
	 * The error code is kept in each case, so callers can still test it.
	 */
	private String executeGETMethod(Connection conn,String path) throws SQLException {
		try {
			return RESTClient.getInstance().executeGetMethod(conn,path,true,customHeaders);
		} catch (SQLException ex) {
			if (ex.getErrorCode()==404) {
				throw new SQLException("Zephyr path not found: "+path, null, ex.getErrorCode());
			} else if (ex.getSQLState()!=null) {
				Gson gson = new GsonBuilder().create();
				// The SQL state text must be JSON shaped like ZephyrRESTResponse for this parse to
				// succeed.
				ZephyrRESTResponse zephyrError = gson.fromJson(ex.getSQLState(), ZephyrRESTResponse.class);
				throw new SQLException(zephyrError.getErrorMessage() , null, ex.getErrorCode());
			} else {
				throw ex;
			}
		}		
	}
	
	public ZephyrTestIssueType getTestIssueType() throws SQLException{
		Gson gson = new GsonBuilder().create();
	    
		String json = executeGETMethod(null,"/rest/zapi/latest/util/zephyrTestIssueType");
		
		return gson.fromJson(json, ZephyrTestIssueType.class);
	}	
	
	/**
	 * Returns the stepBeanCollection field of the parsed response for the given issue id.
	 */
	public List<ZephyrStep> getIssueSteps(Connection conn,long issueId) throws SQLException{
		Gson gson = new GsonBuilder().create();
	    
		String json = executeGETMethod(conn,"/rest/zapi/latest/teststep/"+issueId);
		
		ZephyrSteps steps =  gson.fromJson(json, ZephyrSteps.class);
		
		return steps.stepBeanCollection;
	}
	
	/**
	 * Skips null values entirely and adds "&" only when something already precedes. For example,
	 * projectId 10, versionId null and cycleId 5 give "projectId=10&cycleId=5".
	 */
	private void addParamer(StringBuilder parameters,String name,Long value) {
		if (value!=null)	{
			if (parameters.length()>0)
				parameters.append("&");
			parameters.append(name).append("=").append(value);	
		}
	}
	
	private StringBuilder buildParameters(Long projectId,Long versionId,Long cycleId) {
		StringBuilder parameters=new StringBuilder();
		
		addParamer(parameters,"projectId", projectId);
		addParamer(parameters,"versionId", versionId);
		addParamer(parameters,"cycleId", cycleId);

		return parameters;
	}
	
	/**
	 * The ids are primitive longs, so once boxed none is null, and all three always appear in the
	 * query. For example, 10, -1 and -1 give "projectId=10&versionId=-1&cycleId=-1". An error code
	 * of 400 yields an empty list.
	 */
	public List<ZephyrCycle> getProjectVersionCycles(Connection conn,long projectId,long versionId,long cycleId) throws SQLException{
		List<ZephyrCycle> cycles = new ArrayList<ZephyrCycle>();
		
		StringBuilder parameters= buildParameters(projectId,versionId,cycleId);
		
		Gson gson = new GsonBuilder().create();
		String json;
		
		try {
			json = executeGETMethod(conn,"/rest/zapi/latest/cycle?expand=executionSummaries&"+parameters);
		} catch (SQLException ex) {
			if (ex.getErrorCode()==400)
				return new ArrayList<ZephyrCycle>();
			else
				throw ex;
		}

		// Both response shapes end up in populateCycles, so callers always get one flat list of
		// cycles.
		if (versionId>0) {
			// Zephyr response is a single map of cycles
			Type type = new TypeToken<Map>() {}.getType();
			Map res = gson.fromJson(json, type);
			populateCycles(gson, cycles, Arrays.asList(new Map[] {res}));			
		} else {
			// Zephyr response is a map of cycle lists
			Type type = new TypeToken<Map<Long, List<Map>>>() {}.getType();
			Map<Long, List<Map>> res = gson.fromJson(json, type);
			for(List<Map> cycleWithStuff:res.values()){		
				populateCycles(gson,cycles,cycleWithStuff);
			}
		}
		
		return cycles;	
	}
	
	
	/**
	 * A cycleId of -1 returns an empty list without any request. A null projectId or versionId is
	 * left out of the query, and an error code of 406 yields an empty list.
	 */
	public  List<ZephyrFolder> getCycleFolder(Connection conn,Long projectId,Long versionId,Long cycleId) throws SQLException{
		if (cycleId==-1)
			return new ArrayList<ZephyrFolder>();
		else {
			String parameters="";
			if (projectId!=null)
				parameters+="projectId="+projectId;
			if (versionId!=null)
				parameters+=(parameters.length()==0 ? "" : "&")+"versionId="+versionId;
	
			Gson gson = new GsonBuilder().create();
			String json;
			
			try {
				json = executeGETMethod(conn,"/rest/zapi/latest/cycle/"+cycleId+"/folders?"+parameters);
			} catch (SQLException ex) {
				if (ex.getErrorCode()==406)
					return new ArrayList<ZephyrFolder>();
				else
					throw ex;
			}
			
			ZephyrFolder[] folders = gson.fromJson(json, ZephyrFolder[].class);
		    // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
		    return Arrays.asList(folders);
		}
	}
	
	/**
	 * Each map is keyed by cycle id, apart from a "recordsCount" entry, which is skipped. A key
	 * that is not a number makes Long.parseLong throw NumberFormatException.
	 */
	private void populateCycles(Gson gson, List<ZephyrCycle> cycles,List<Map> cycleWithStuff) {
		for(Map cycleMap : cycleWithStuff)	{
			for(Object key: cycleMap.keySet()) {
				if (key.equals("recordsCount"))
					continue;
				
				// Gson parsed the response into untyped maps, so each value is turned back into a
				// JSON tree and parsed again to bind it to ZephyrCycle's fields.
				JsonObject jsonCycle=gson.toJsonTree(cycleMap.get(key)).getAsJsonObject();
				ZephyrCycle cycle = gson.fromJson(jsonCycle.toString(),ZephyrCycle.class);
				
				// The id comes from the map key rather than the cycle body, e.g. key "12" gives id
				// 12.
				cycle.id = Long.parseLong(key.toString());
				cycles.add(cycle);
			}
		}		
	}
	
	
	
	/**
	 * The ZQL text is URL-encoded into the zqlQuery parameter, and the executions field of the
	 * search result is returned.
	 */
	public List<ZephyrExecution> 	getExecutionsZql(Connection conn,String zql,boolean silent) throws SQLException{
		Gson gson = new GsonBuilder().create();
		try {
			String json = executeGETMethod(conn,"/rest/zapi/latest/zql/executeSearch?zqlQuery="+URLEncoder.encode(zql));
			
			ZephyrExecutions searchResult = gson.fromJson(json, ZephyrExecutions.class);
			return searchResult.executions;
		} catch (SQLException ex) {
			// Only silent calls turn a 406 into an empty list. Other callers receive the
			// exception.
			if (ex.getErrorCode()==406 && silent) {
				return new ArrayList<ZephyrExecution>();
			}
			else {
				throw ex;
			}
		}
	}
	
	/**
	 * Uses the same query building as cycles, plus folderId and issueId, with null values omitted.
	 */
	@Deprecated
	public ZephyrExecutions getExecutions(Connection conn,Long projectId,Long versionId,Long cycleId,Long folderId,Long issueId) throws SQLException{
		StringBuilder parameters= buildParameters( projectId, versionId, cycleId);
		
		addParamer(parameters,"folderId", folderId);
		addParamer(parameters,"issueId", issueId);

		Gson gson = new GsonBuilder().create();
		String json = executeGETMethod(conn,"/rest/zapi/latest/execution?"+parameters);
		
		return gson.fromJson(json, ZephyrExecutions.class);
	}	
	
	@Deprecated
	public ZephyrExecution getExecution(Connection conn,Long id) throws SQLException{
		Gson gson = new GsonBuilder().create();
		String json = executeGETMethod(conn,"/rest/zapi/latest/execution/"+id);
		return gson.fromJson(json, ZephyrExecution.class);
	}

	public List<ZephyrStepResult> getStepResultsByExecutionId(Connection conn,long executionId) throws SQLException{
		Gson gson = new GsonBuilder().create();
		String json = executeGETMethod(conn,"/rest/zapi/latest/stepResult?executionId="+executionId);
		ZephyrStepResult[] res = gson.fromJson(json, ZephyrStepResult[].class);
		
		return Arrays.asList(res);
	}
	
	/**
	 * An error code of 500 returns null, so callers must handle a missing step result.
	 */
	public ZephyrStepResult getStepResultsById(Connection conn,long id) throws SQLException{
		Gson gson = new GsonBuilder().create();
		try {
			String json = executeGETMethod(conn,"/rest/zapi/latest/stepResult/"+id);
			return gson.fromJson(json, ZephyrStepResult.class);
		} catch (SQLException ex) {
			if (ex.getErrorCode()==500)
				return null;
			else 
				throw ex;
		}
	}
	
	/**
	 * A NullPointerException raised during the request returns an empty list.
	 */
	public List<String> getDefectsByExecution(Connection conn,long executionId) throws SQLException{
		Gson gson = new GsonBuilder().create();
		
		List<String> defectKeys = new ArrayList<String>();
		
		String json;
		try {
			json = executeGETMethod(conn,"/rest/zapi/latest/execution/" + executionId + "/defects");
		} catch (NullPointerException e) {
			return defectKeys;
		}
		Type type = new TypeToken<Map<Long, Map<String,Object>>>() {}.getType();

		// The response maps execution ids to objects keyed by defect key; only the keys are kept.
		// For example, {"101":{"ABC-1":{},"ABC-2":{}}} yields ["ABC-1","ABC-2"].
		Map<Long, Map<String,Object>> res = gson.fromJson(json, type);
		for (Map.Entry<Long, Map<String, Object>> entry : res.entrySet()) {
			for (Map.Entry<String, Object> defectKey : entry.getValue().entrySet()) {
				defectKeys.add(defectKey.getKey());
			}
		}
		
		return defectKeys;
	}	
	public List<Long> getExecutionsByDefect(Connection conn,String idOrKey) throws SQLException{
		Gson gson = new GsonBuilder().create();

		String json = executeGETMethod(conn,"/rest/zapi/latest/traceability/executionsByDefect?defectIdOrKey=" + idOrKey);
		Type type = new TypeToken<Map>() {}.getType();

		Map map = gson.fromJson(json, type);
		
		// Each element of "executions" may hold an "execution" object; elements without one are
		// skipped.
		ArrayList<Map> executions = (ArrayList<Map>) map.get("executions");
		
		List<Long> executionDefects = new ArrayList<Long>();
		
		for (Map entry : executions) {
			Map execution = (Map) entry.get("execution");
			if (execution!=null) {
				// The id must be a JSON string, because it is cast to String before parsing.
				long executionId = Long.parseLong((String) execution.get("id"));
				executionDefects.add(executionId);
			}
		}
		
		return executionDefects;
	}
	
	/**
	 * Shape of an error body; getErrorMessage prefers errorDesc and falls back to error.
	 */
	private static class ZephyrRESTResponse {
		public String error;
		public String errorDesc;
		public String errorId;
		
		public String getErrorMessage() {
			if (errorDesc!=null)
				return errorDesc;
			else
				return error;
		}
	}
}

package com.norlafen.jira.jdbc.cf.admin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.norlafen.jira.jdbc.cf.aos.CustomFieldPredefinedEntity;
import com.norlafen.jira.jdbc.cf.enums.CustomFieldPredefined;
import com.norlafen.jira.jdbc.cf.utils.ObjectInyection;
import com.norlafen.jira.jdbc.cf.utils.UtilDependencies;
import com.norlafen.jira.jdbc.cf.utils.Utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web action behind the predefined SQL custom field admin page. Every install, remove and colour
 * action ends by redirecting back to the configuration page, whether or not the work succeeded.
 */
public class AdminConfiguration extends JiraWebActionSupport {

	private static final long serialVersionUID = 4257729624842861639L;
	
	private final static Logger log = LoggerFactory.getLogger(AdminConfiguration.class);

	/**
	 * Obtain permissions of the logged users
	 */
	public boolean hasPermissions(){
		// True only for users who hold the global ADMINISTER permission.
		return ComponentAccessor.getGlobalPermissionManager().hasPermission(GlobalPermissionKey.ADMINISTER, this.getLoggedInUser());
	}
	
	/**
	 * Default action
	 * @see com.atlassian.jira.web.action.JiraWebActionSupport#doDefault()
	 */
	@Override
	public String doDefault() throws Exception {
		
		// One map is shared by every check in the loop, so anything one check records in it is
		// seen by the checks after it.
		Map<Integer, Boolean> schemasCreated = new HashMap<Integer, Boolean>();
		
		// Each page load rechecks every predefined field and saves the result in the valid flag,
		// which the install, remove and colour actions all require.
		for(CustomFieldPredefined customFieldPredefined : CustomFieldPredefined.values()){
			log.debug("Verifing predefined custom field is valid... "+customFieldPredefined.getKey());
			ObjectInyection.getCfPredefinedService().updateIsValidCfPredefinedByKey(customFieldPredefined.getKey(), UtilDependencies.isValidCustomFieldPredefined(customFieldPredefined, schemasCreated));
		}
		
		return "success";
	}
	
	/**
	 * Validating super class
	 * @see com.atlassian.jira.web.action.JiraWebActionSupport#doValidation()
	 */
	@Override
	protected void doValidation() {
		super.doValidation();
	}
	
	/**
	 * Installing predefined custom fields
	 */
	public String doInstall(){
		
		log.debug("Installing predefined custom field...");
		
		// obtaining parameters
		Long key = Long.valueOf(getHttpRequest().getParameter("key"));
		
		// if no error in sql driver installed into JIRA, create the associates custom fields
		if(null!=key && null==getSqlDriverAvailable()){
			
			try{
				// obtaining the predefined custom field referenced
				CustomFieldPredefinedEntity 
				customFieldPredefinedEntity = ObjectInyection.getCfPredefinedService().getCfPredefinedByKey(key);
				
				// A stored custom field id means the entry is already installed, so this keeps a
				// second JIRA field from being created for the same entry.
				if(null!=customFieldPredefinedEntity&&customFieldPredefinedEntity.isValid()&&null==customFieldPredefinedEntity.getCustomFieldId()){
					// creating custom field into JIRA
					Long customfieldId = ObjectInyection.getCustomFieldService().addCustomField(customFieldPredefinedEntity.getTypeKey(), customFieldPredefinedEntity.getName(), customFieldPredefinedEntity.getSql());
					// When creation gives no id, nothing is stored and the action falls through to
					// the plain redirect.
					if(null!=customfieldId){
						// update custom field id of predefined custom field
						ObjectInyection.getCfPredefinedService().updateCustomFieldIdCfPredefinedByKey(key, customfieldId);
						// jump to screens
						return returnCompleteWithInlineRedirect("/secure/admin/AssociateFieldToScreens!default.jspa?fieldId=customfield_"+customfieldId+"&returnUrl=/secure/NorlafenSQLCFConfiguration!default.jspa");
					}
				}
				
			} catch (Exception e){
				// print error...
				StringBuffer error = new StringBuffer();
				// The stack trace is written into a string so the whole trace goes into one error
				// log entry; the exception is not rethrown and the user is still redirected.
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				error.append(sw.toString());
				log.error(error.toString());
			}
			
		}
		
		// Reached after a failure, after an exception, or when the entry is invalid or already
		// installed.
		return returnCompleteWithInlineRedirect("/secure/NorlafenSQLCFConfiguration!default.jspa");
	}

	/**
	 * Remove a predefined custom field
	 */
	public String doRemove(){
		log.debug("Deleting predefined custom field...");
		
		// obtaining parameters
		Long key = Long.valueOf(getHttpRequest().getParameter("key"));
		
		// if no error in sql driver installed into JIRA, remove the associated custom field
		if(null!=key && null==getSqlDriverAvailable()){
			
			try{
				// obtaining the predefined custom field referenced
				CustomFieldPredefinedEntity 
				customFieldPredefinedEntity = ObjectInyection.getCfPredefinedService().getCfPredefinedByKey(key);
				
				// Only installed entries, those with a stored custom field id, can be removed.
				if(null!=customFieldPredefinedEntity&&customFieldPredefinedEntity.isValid()&&null!=customFieldPredefinedEntity.getCustomFieldId()){
					// delete custom field from JIRA
					boolean deleted = ObjectInyection.getCustomFieldService().removeCustomField(customFieldPredefinedEntity.getCustomFieldId());
					// update custom field id of predefined custom field after deleted the custom field
					if(deleted){
						// The link is cleared only when removal reports success, so after a
						// failure the id stays and a later remove can retry.
						ObjectInyection.getCfPredefinedService().updateCustomFieldIdCfPredefinedByKey(key, null);
					}
				}
				
			} catch (Exception e){
				// print error...
				StringBuffer error = new StringBuffer();
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				error.append(sw.toString());
				log.error(error.toString());
			}
			
		}
		
		return returnComplete("/secure/NorlafenSQLCFConfiguration!default.jspa");
	}
	
	/**
	 * Save the colours on sql table predefined custom field
	 */
	public String doColours(){
		log.debug("Updating colours predefined custom field...");
		
		// if no error in sql driver installed into JIRA, update the colours
		if(null==getSqlDriverAvailable()){
			
			try{
				// obtaining parameters
				Long key = Long.valueOf(getHttpRequest().getParameter("key"));
				// Parameter names carry the key as a suffix; for key 3 they are "minValue3" and
				// "maxValue3".
				String minColour = getHttpRequest().getParameter("minValue"+key);
				String maxColour = getHttpRequest().getParameter("maxValue"+key);
				
				if(null!=key && !Utils.isStringEmpty(minColour) && !Utils.isStringEmpty(maxColour)){
					// obtaining the predefined custom field referenced
					CustomFieldPredefinedEntity 
					customFieldPredefinedEntity = ObjectInyection.getCfPredefinedService().getCfPredefinedByKey(key);
					
					// Colours are saved only for valid entries that are installed.
					if(null!=customFieldPredefinedEntity&&customFieldPredefinedEntity.isValid()&&null!=customFieldPredefinedEntity.getCustomFieldId()){
						ObjectInyection.getCfPredefinedService().updateColoursCfPredefinedByKey(key, minColour, maxColour);				
					}
				}
				
			} catch (Exception e){
				// print error...
				StringBuffer error = new StringBuffer();
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				error.append(sw.toString());
				log.error(error.toString());
			}
			
		}
		
		return returnComplete("/secure/NorlafenSQLCFConfiguration!default.jspa");
	}
	
	/** Errors of the JDBC driver **/
	
	public String getSqlDriverAvailable(){
		// Null means the driver has no error; the actions treat any non-null string as an error
		// and skip their work.
		return UtilDependencies.isSQLDriverAvailable();
	}
	
	public boolean isSQLDriverInstalledError(){
		return !UtilDependencies.isSQLDriverInstalled();
	}
	
	public boolean isSqlDriverEnabledError(){
		return !UtilDependencies.isSqlDriverEnabled();
	}
	
	/**
	 * True whenever a license error is reported, whatever its content.
	 */
	public boolean getLicenseError(){
		return null!=UtilDependencies.getLicenseError();
	}

	public String getLicenseDetails(){
		return UtilDependencies.getLicenseSQLDriver();
	}

	public boolean isSQLDriverVersionError(){
		return !UtilDependencies.isSQLDriverVersionCorrect();
	}
	
	/** App functionalities **/
	
	public List<CustomFieldPredefinedEntity> getCustomfieldsPredefined(){
		return ObjectInyection.getCfPredefinedService().getAllCfPredefined();
	}
}

/*
 * Supplies the values shown on the condition's add, edit and view screens, and turns the submitted
 * form back into the descriptor arguments that SQLWorkflowCondition reads. Input fills fixed
 * defaults and view copies the stored arguments. Edit runs both in that order, so stored values
 * overwrite the defaults.
 */
package com.cyvanex.jira.jira.workflow;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import java.util.HashMap;
import java.util.Map;

public class SQLWorkflowConditionFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginConditionFactory {

  public static final String FIELD_NAME = "Name";
  public static final String FIELD_DESCRIPTION = "Description";
  public static final String FIELD_QUERY = "Query";

  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected void getVelocityParamsForInput(final Map velocityParams) {
    velocityParams.put(FIELD_NAME, "My Name");
    velocityParams.put(FIELD_DESCRIPTION, "My Description");
    // The default query holds the %issueid% placeholder that the condition replaces with the issue
    // id at run time.
    velocityParams.put(FIELD_QUERY, "SELECT TRUE FROM JQL WHERE QUERY = '" + " id = %issueid% " + "' ");
  }

  protected void getVelocityParamsForEdit(final Map velocityParams, final AbstractDescriptor descriptor) {
    getVelocityParamsForInput(velocityParams);
    // View puts all three keys, so an argument missing from the descriptor replaces its default
    // with null.
    getVelocityParamsForView(velocityParams, descriptor);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected void getVelocityParamsForView(final Map velocityParams, final AbstractDescriptor descriptor) {
    if (!(descriptor instanceof ConditionDescriptor)) {
      throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
    }

    final ConditionDescriptor conditionDescriptor = (ConditionDescriptor) descriptor;
    Object description = conditionDescriptor.getArgs().get(FIELD_DESCRIPTION);
    Object name = conditionDescriptor.getArgs().get(FIELD_NAME);
    // A condition saved without a name shows its description in its place.
    if (name == null) {
      name = description;
    }

    velocityParams.put(FIELD_NAME, name);
    velocityParams.put(FIELD_DESCRIPTION, description);
    velocityParams.put(FIELD_QUERY, conditionDescriptor.getArgs().get(FIELD_QUERY));
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Map getDescriptorParams(final Map conditionParams) {
    final Map params = new HashMap();

    // Process The map
    params.put(FIELD_NAME, extractSingleParam(conditionParams, FIELD_NAME));
    params.put(FIELD_DESCRIPTION, extractSingleParam(conditionParams, FIELD_DESCRIPTION));
    params.put(FIELD_QUERY, extractSingleParam(conditionParams, FIELD_QUERY));

    return params;
  }

}

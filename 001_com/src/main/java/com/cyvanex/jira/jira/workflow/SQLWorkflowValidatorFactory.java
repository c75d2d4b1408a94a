/*
 * Supplies the values for the validator's add, edit and view screens, and converts the submitted
 * form into the descriptor arguments that SQLWorkflowValidator reads. Input sets fixed defaults
 * and view copies the stored arguments. Edit calls both in that order, so stored values replace
 * the defaults.
 */
package com.cyvanex.jira.jira.workflow;

import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ValidatorDescriptor;

import java.util.HashMap;
import java.util.Map;

public class SQLWorkflowValidatorFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginValidatorFactory {

  public static final String FIELD_NAME = "Name";
  public static final String FIELD_DESCRIPTION = "Description";
  public static final String FIELD_QUERY = "Query";

  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected void getVelocityParamsForInput(final Map velocityParams) {
    velocityParams.put(FIELD_NAME, "My name");
    velocityParams.put(FIELD_DESCRIPTION, "My Description");
    // The default query carries the %issueid% placeholder that the validator swaps for the issue
    // id before running it.
    velocityParams.put(FIELD_QUERY, "SELECT TRUE FROM JQL WHERE QUERY = '" + " id = %issueid% " + "' ");
  }

  @Override
  protected void getVelocityParamsForEdit(final Map velocityParams, final AbstractDescriptor descriptor) {
    getVelocityParamsForInput(velocityParams);
    // View writes all three keys, so a stored argument that is absent overwrites its default with
    // null.
    getVelocityParamsForView(velocityParams, descriptor);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected void getVelocityParamsForView(final Map velocityParams, final AbstractDescriptor descriptor) {
    // Passing any other descriptor kind, such as a condition's, fails here with
    // IllegalArgumentException.
    if (!(descriptor instanceof ValidatorDescriptor)) {
      throw new IllegalArgumentException("Descriptor must be a ValidatorDescriptor.");
    }
    final ValidatorDescriptor validatorDescriptor = (ValidatorDescriptor) descriptor;
    Object description = validatorDescriptor.getArgs().get(FIELD_DESCRIPTION);
    Object name = validatorDescriptor.getArgs().get(FIELD_NAME);
    // A validator saved without a name displays its description instead.
    if (name == null) {
      name = description;
    }

    velocityParams.put(FIELD_NAME, name);
    velocityParams.put(FIELD_DESCRIPTION, description);
    velocityParams.put(FIELD_QUERY, validatorDescriptor.getArgs().get(FIELD_QUERY));
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Map getDescriptorParams(final Map validatorParams) {
    final Map params = new HashMap();

    // Process The map
    params.put(FIELD_NAME, extractSingleParam(validatorParams, FIELD_NAME));
    params.put(FIELD_DESCRIPTION, extractSingleParam(validatorParams, FIELD_DESCRIPTION));
    params.put(FIELD_QUERY, extractSingleParam(validatorParams, FIELD_QUERY));

    return params;
  }

}

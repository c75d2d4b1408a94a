/*
 * Renders the configuration view of a custom field from a template. The template is filled with
 * the SQL stored for that field, the field id and the Jira base URL. getViewHtml builds its
 * parameters through getParams, which reads the stored entity from the service held in
 * ObjectInyection, so that service must be registered before any view is rendered. The
 * configuration object returned for an issue is the FieldConfig itself.
 */
package com.norlafen.jira.jdbc.cf.config.items;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.norlafen.jira.jdbc.cf.aos.ConfigItemEntity;
import com.norlafen.jira.jdbc.cf.utils.ObjectInyection;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class SqlConfigItem implements ConfigItem, Serializable {

	private static final long serialVersionUID = 2088224689762248432L;

	/**
	 * Renderer used by getViewHtml; it is supplied once by the constructor and never replaced.
	 */
	private final TemplateRenderer templateRenderer;

	public SqlConfigItem(TemplateRenderer templateRenderer) {
		this.templateRenderer = templateRenderer;
	}

	@Override
	public String getBaseEditUrl() {
		return null;
	}

	@Override
	public Object getConfigurationObject(Issue issue, FieldConfig fieldConfig) {
		return fieldConfig;
	}

	@Override
	public String getDisplayName() {
		return "Display Name";
	}

	@Override
	public String getDisplayNameKey() {
		return "SQL";
	}

	@Override
	public String getObjectKey() {
		return "object Key";
	}

	@Override
	public String getViewHtml(FieldConfig fieldConfig, FieldLayoutItem fieldLayoutItem) {
		Map<String, Object> params = getParams(fieldConfig.getCustomField().getIdAsLong(),
				fieldConfig.getCustomField());
		StringWriter result = new StringWriter();
		try {
			// Output goes into the StringWriter; an IOException is rethrown unchecked, so the
			// caller never receives partial HTML.
			templateRenderer.render(getViewTemplate(), params, result);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return result.toString();
	}

	protected String getViewTemplate() {
		return "templates/com/norlafen/jira/jdbc/cf/configitem/ConfigItem.vm";
	}

	private Map<String, Object> getParams(Long customfieldId, CustomField customfield) {
		Map<String, Object> params = new HashMap<String, Object>();
		ConfigItemEntity configItemEntity = ObjectInyection.getConfigItemService()
				.getConfigItemByCustomFieldId(customfieldId);
		// A missing entity and a null SQL both give an empty string, so the template always gets a
		// value for this key; stored SQL has its surrounding whitespace trimmed.
		params.put("sql",
				null != configItemEntity && null != configItemEntity.getSql() ? configItemEntity.getSql().trim() : "");
		params.put("customFieldId", customfieldId);
		params.put("baseUrl", ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL));

		return params;
	}

}

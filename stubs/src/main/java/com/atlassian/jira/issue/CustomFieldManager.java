// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue;

import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;

import org.ofbiz.core.entity.GenericEntityException;

import java.util.Collection;
import java.util.List;

public interface CustomFieldManager {

    /**
     * The searcher is typed Object in this stub, here and in updateCustomField, so any value
     * compiles; the host's methods take a CustomFieldSearcher.
     */
    CustomField createCustomField(String name, String description, CustomFieldType<?, ?> fieldType, Object searcher,
            List<JiraContextNode> contexts, List<IssueType> issueTypes) throws GenericEntityException;

    void updateCustomField(Long id, String name, String description, Object searcher);

    void removeCustomField(CustomField customField) throws RemoveException;

    CustomField getCustomFieldObject(Long id);

    CustomField getCustomFieldObjectByName(String name);

    Collection<CustomField> getCustomFieldObjectsByName(String name);

    List<CustomField> getCustomFieldObjects();

    List<CustomField> getGlobalCustomFieldObjects();

    CustomFieldType<?, ?> getCustomFieldType(String key);

    List<CustomFieldType<?, ?>> getCustomFieldTypes();
}

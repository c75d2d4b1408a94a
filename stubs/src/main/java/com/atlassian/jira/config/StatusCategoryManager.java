// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.category.StatusCategory;
import java.util.List;

public interface StatusCategoryManager {

    StatusCategory getStatusCategory(Long id);

    StatusCategory getStatusCategoryByKey(String key);

    StatusCategory getStatusCategoryByName(String name);

    List<StatusCategory> getStatusCategories();
}

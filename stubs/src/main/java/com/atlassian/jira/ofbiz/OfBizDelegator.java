// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.ofbiz;

import java.util.List;
import java.util.Map;
import org.ofbiz.core.entity.GenericValue;

public interface OfBizDelegator {

    List<GenericValue> findByAnd(String entityName, Map<String, ?> fields);

    List<GenericValue> findByAnd(String entityName, Map<String, ?> fields, List<String> orderBy);
}

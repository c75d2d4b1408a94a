// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.scheme;

import java.util.List;

public interface Scheme {

    Long getId();

    String getName();

    String getDescription();

    String getType();

    List<SchemeEntity> getEntities();
}

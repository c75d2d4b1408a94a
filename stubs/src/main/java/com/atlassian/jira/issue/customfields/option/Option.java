// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.customfields.option;

import java.util.List;

public interface Option {

    Long getOptionId();

    String getValue();

    Boolean getDisabled();

    Option getParentOption();

    List<Option> getChildOptions();
}

// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira;

public class JiraDataTypes {

    public static final JiraDataType ISSUE = new NamedDataType("ISSUE");

    private static final class NamedDataType implements JiraDataType {

        private final String name;

        private NamedDataType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}

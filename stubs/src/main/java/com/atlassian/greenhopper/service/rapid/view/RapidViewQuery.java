// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.rapid.view;

import com.atlassian.jira.project.Project;

public class RapidViewQuery {

    private final Project project;

    private RapidViewQuery(Project project) {
        this.project = project;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Project getProject() {
        return project;
    }

    public static class Builder {

        private Project project;

        public Builder project(Project project) {
            this.project = project;
            return this;
        }

        public RapidViewQuery build() {
            return new RapidViewQuery(project);
        }
    }
}

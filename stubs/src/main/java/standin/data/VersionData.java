// Stand-in for the host (not the real API): a project version of the data file.
package standin.data;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.VersionImpl;

import java.util.Date;

public class VersionData implements VersionImpl {

    public Long id;
    public String name;
    public String description;
    public boolean archived;
    public boolean released;
    /** Dates as yyyy-MM-dd. */
    public String startDate;
    public String releaseDate;

    transient ProjectData project;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Long getProjectId() {
        return project == null ? null : project.id;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public boolean isArchived() {
        return archived;
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public Date getStartDate() {
        return ProjectComponents.date(startDate);
    }

    @Override
    public Date getReleaseDate() {
        return ProjectComponents.date(releaseDate);
    }

    @Override
    public String toString() {
        return name;
    }
}

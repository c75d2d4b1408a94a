// Stand-in for the host (not the real API): an issue resolution of the data file.
package standin.data;

import com.atlassian.jira.issue.resolution.Resolution;

public class ResolutionData implements Resolution {

    public String id;
    public String name;
    public String description;
    public Long sequence;

    @Override
    public String getId() {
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
    public Long getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the host (not the real API): an issue link type of the data file.
package standin.data;

import com.atlassian.jira.issue.link.IssueLinkType;

public class LinkTypeData implements IssueLinkType {

    public Long id;
    public String name;
    public String inward;
    public String outward;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getInward() {
        return inward;
    }

    @Override
    public String getOutward() {
        return outward;
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the host (not the real API): an issue resolution of the data file.
package standin.data;

import com.atlassian.jira.issue.resolution.Resolution;

public class ResolutionData extends ConstantData implements Resolution {

    public Long sequence;

    @Override
    public Long getSequence() {
        return sequence;
    }
}

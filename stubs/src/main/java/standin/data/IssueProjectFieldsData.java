// Stand-in for the host (not the real API): the versions and components of one issue, by ids.
package standin.data;

import java.util.ArrayList;
import java.util.List;

public class IssueProjectFieldsData {

    public List<Long> affectsVersions = new ArrayList<>();
    public List<Long> fixVersions = new ArrayList<>();
    public List<Long> components = new ArrayList<>();
}

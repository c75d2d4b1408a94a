// Stand-in for the host (not the real API): one group of the data file, with its members.
package standin.data;

import com.atlassian.crowd.embedded.api.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GroupData implements Group {

    public String name;
    /** User names of the members. */
    public List<String> users = new ArrayList<>();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupData && Objects.equals(name, ((GroupData) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}

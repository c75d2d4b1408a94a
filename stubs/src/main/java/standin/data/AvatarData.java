// Stand-in for the host (not the real API): an avatar, known by its id.
package standin.data;

import com.atlassian.jira.avatar.Avatar;

import java.util.Objects;

public class AvatarData implements Avatar {

    public Long id;

    public AvatarData() {
    }

    public AvatarData(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AvatarData && Objects.equals(id, ((AvatarData) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}

// Stand-in for the host (not the real API): one change of an issue's history (who, when, and the fields changed).
package standin.issues;

import java.util.ArrayList;
import java.util.List;

public class ChangeGroupData {

    public Long id;
    /** User name. */
    public String author;
    public String created;
    public List<ChangeItemData> items = new ArrayList<>();

    /** One field changed: raw values (ids, user keys) and their shown strings. */
    public static class ChangeItemData {
        public Long id;
        public String field;
        /** "jira" for system fields, "custom" for custom fields. */
        public String fieldtype = "jira";
        public String from;
        public String fromString;
        public String to;
        public String toString;
    }
}

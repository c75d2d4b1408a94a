// Stand-in for the host (not the real API): one audit log record of the data file.
package standin.data;

import com.atlassian.jira.auditing.AssociatedItem;
import com.atlassian.jira.auditing.AuditRecord;
import com.atlassian.jira.auditing.AuditingCategory;
import com.atlassian.jira.auditing.ChangedValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds one audit record as public fields and serves them through AuditRecord; getCreated parses
 * created with PeopleTimes and gives null when that yields null, while getValues and
 * getAssociatedItems return new lists built from the field lists.
 */
public class AuditRecordData implements AuditRecord {

    public Long id;
    /** "yyyy-MM-dd HH:mm:ss". */
    public String created;
    /** Null for the system. */
    public String authorKey;
    public AuditingCategory category;
    public AssociatedItemData objectItem;
    public String summary;
    public String description;
    public String remoteAddr;
    public List<ChangedValueData> changedValues = new ArrayList<>();
    public List<AssociatedItemData> associatedItems = new ArrayList<>();

    @Override
    public Date getCreated() {
        Long millis = PeopleTimes.millis(created);
        return millis == null ? null : new Date(millis);
    }

    @Override
    public String getAuthorKey() {
        return authorKey;
    }

    @Override
    public AuditingCategory getCategory() {
        return category;
    }

    @Override
    public AssociatedItem getObjectItem() {
        return objectItem;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getRemoteAddr() {
        return remoteAddr;
    }

    @Override
    public Iterable<ChangedValue> getValues() {
        return new ArrayList<>(changedValues);
    }

    @Override
    public Iterable<AssociatedItem> getAssociatedItems() {
        return new ArrayList<>(associatedItems);
    }

    public static class AssociatedItemData implements AssociatedItem {

        public String id;
        public String name;
        public Type type;

        @Override
        public String getObjectId() {
            return id;
        }

        @Override
        public String getObjectName() {
            return name;
        }

        @Override
        public Type getObjectType() {
            return type;
        }
    }

    public static class ChangedValueData implements ChangedValue {

        public String name;
        public String from;
        public String to;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFrom() {
            return from;
        }

        @Override
        public String getTo() {
            return to;
        }
    }
}

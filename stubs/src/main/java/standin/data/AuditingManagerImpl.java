// Stand-in for the host (not the real API): the audit log of the data file, newest first, filtered as asked.
package standin.data;

import com.atlassian.jira.auditing.AssociatedItem;
import com.atlassian.jira.auditing.AuditRecord;
import com.atlassian.jira.auditing.AuditingFilter;
import com.atlassian.jira.auditing.AuditingManager;
import com.atlassian.jira.auditing.ChangedValue;
import com.atlassian.jira.auditing.Records;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Scans the data's audit records and drops any outside the maxId and sinceId bounds, where a null
 * id fails any bound that is set. It keeps the records the filter accepts, checking the time
 * window first and then a case-insensitive match over the record's texts. It sorts them by id,
 * newest first with null ids last, and returns the page that starts at offset and holds at most
 * maxResults records.
 */
public class AuditingManagerImpl implements AuditingManager {

    private final Data data;

    public AuditingManagerImpl(Data data) {
        this.data = data;
    }

    @Override
    public Records getRecords(Long maxId, Long sinceId, Integer maxResults, Integer offset, AuditingFilter filter) {
        List<AuditRecordData> found = new ArrayList<>();
        for (AuditRecordData record : data.auditRecords) {
            if (maxId != null && (record.id == null || record.id > maxId)) {
                continue;
            }
            if (sinceId != null && (record.id == null || record.id <= sinceId)) {
                continue;
            }
            if (filter == null || accepts(filter, record)) {
                found.add(record);
            }
        }
        found.sort(Comparator.comparing((AuditRecordData r) -> r.id == null ? Long.MIN_VALUE : r.id).reversed());
        int from = Math.min(offset == null ? 0 : Math.max(offset, 0), found.size());
        int to = maxResults == null ? found.size() : (int) Math.min((long) from + Math.max(maxResults, 0), found.size());
        List<AuditRecord> page = new ArrayList<>(found.subList(from, to));
        return () -> page;
    }

    private static boolean accepts(AuditingFilter filter, AuditRecordData record) {
        Long created = PeopleTimes.millis(record.created);
        if (filter.getFromTimestamp() != null && (created == null || created < filter.getFromTimestamp())) {
            return false;
        }
        if (filter.getToTimestamp() != null && (created == null || created > filter.getToTimestamp())) {
            return false;
        }
        String text = filter.getFilter();
        return text == null || text.isBlank() || contains(record, text.trim().toLowerCase());
    }

    /** The filter text is looked for in the record's texts, ignoring case. */
    private static boolean contains(AuditRecordData record, String text) {
        List<String> texts = new ArrayList<>();
        texts.add(record.summary);
        texts.add(record.description);
        texts.add(record.authorKey);
        texts.add(record.remoteAddr);
        texts.add(record.category == null ? null : record.category.getId());
        if (record.objectItem != null) {
            texts.add(record.objectItem.getObjectName());
        }
        for (AssociatedItem item : record.getAssociatedItems()) {
            texts.add(item.getObjectName());
        }
        for (ChangedValue value : record.getValues()) {
            texts.add(value.getName());
            texts.add(value.getFrom());
            texts.add(value.getTo());
        }
        for (String t : texts) {
            if (t != null && t.toLowerCase().contains(text)) {
                return true;
            }
        }
        return false;
    }
}

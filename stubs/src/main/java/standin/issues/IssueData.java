// Stand-in for the host (not the real API): one issue of the data file, with everything hanging off it.
package standin.issues;

import com.atlassian.jira.issue.Issue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IssueData {

    public Long id;
    public String key;
    /** Keys the issue had before it was moved to another project. */
    public List<String> oldKeys = new ArrayList<>();
    /** Key of the project. */
    public String project;
    /** Ids of the issue type, status, priority and resolution. */
    public String type;
    public String status;
    public String priority;
    public String resolution;
    public String summary;
    public String description;
    public String environment;
    /** User names. */
    public String assignee;
    public String reporter;
    /** Times as yyyy-MM-dd HH:mm:ss, dates as yyyy-MM-dd. */
    public String created;
    public String updated;
    public String due;
    public String resolved;
    /** Estimates and time spent, in seconds. */
    public Long originalEstimate;
    public Long remainingEstimate;
    public Long timeSpent;
    public Long securityLevel;
    /** Key of the parent issue of a sub-task. */
    public String parent;
    public List<String> labels = new ArrayList<>();
    /** User names. */
    public List<String> watchers = new ArrayList<>();
    public List<String> voters = new ArrayList<>();
    public List<CommentData> comments = new ArrayList<>();
    public List<WorklogData> worklogs = new ArrayList<>();
    public List<AttachmentData> attachments = new ArrayList<>();
    /** Outward links of this issue (the inward ones are the outward links of other issues). */
    public List<LinkData> links = new ArrayList<>();
    public List<RemoteLinkData> remoteLinks = new ArrayList<>();
    public List<ChangeGroupData> changes = new ArrayList<>();
    /**
     * Custom field values by custom field id: text, number, option id (select fields), or a list of them.
     */
    public Map<String, Object> customFieldValues = new LinkedHashMap<>();

    /** The issue as the host hands it out. */
    transient Issue issue;

    /** A time of the data file: yyyy-MM-dd HH:mm:ss, or a date yyyy-MM-dd at midnight. */
    public static Timestamp time(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
    }

    /** An outward link of an issue to another one. */
    public static class LinkData {
        /** Id of the link type. */
        public Long type;
        /** Key of the linked issue. */
        public String to;
    }
}

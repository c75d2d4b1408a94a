// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.auditing;

public class AuditingFilter {

    private final String filter;
    private final Long fromTimestamp;
    private final Long toTimestamp;

    private AuditingFilter(String filter, Long fromTimestamp, Long toTimestamp) {
        this.filter = filter;
        this.fromTimestamp = fromTimestamp;
        this.toTimestamp = toTimestamp;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getFilter() {
        return filter;
    }

    public Long getFromTimestamp() {
        return fromTimestamp;
    }

    public Long getToTimestamp() {
        return toTimestamp;
    }

    public static class Builder {

        private String filter;
        private Long fromTimestamp;
        private Long toTimestamp;

        public Builder filter(String filter) {
            this.filter = filter;
            return this;
        }

        public Builder fromTimestamp(Long fromTimestamp) {
            this.fromTimestamp = fromTimestamp;
            return this;
        }

        public Builder toTimestamp(Long toTimestamp) {
            this.toTimestamp = toTimestamp;
            return this;
        }

        public AuditingFilter build() {
            return new AuditingFilter(filter, fromTimestamp, toTimestamp);
        }
    }
}

// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.core.util;

public class DateUtils {

    public enum Duration {
        HOUR(60L * 60L);

        private final long seconds;

        Duration(long seconds) {
            this.seconds = seconds;
        }

        public long getSeconds() {
            return seconds;
        }
    }
}

// Stand-in for the host (not the real API): reads the data file's times ("yyyy-MM-dd HH:mm:ss").
package standin.data;

import java.sql.Timestamp;

final class PeopleTimes {

    private PeopleTimes() {
    }

    static Long millis(String time) {
        if (time == null || time.isBlank()) {
            return null;
        }
        String t = time.trim();
        if (t.length() == 10) {
            t += " 00:00:00";
        }
        return Timestamp.valueOf(t.replace('T', ' ')).getTime();
    }
}

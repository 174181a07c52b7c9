/*
 * One shared instance renders epoch milliseconds as local date-time text; each call builds its own
 * formatter, so callers never share one.
 */
package evtelio.core;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats times for the logs.
 */
public class TimeManager {

    private static final TimeManager instance = new TimeManager();

    public static TimeManager gI() {
        return instance;
    }

    public String getStringTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}

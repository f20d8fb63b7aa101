/*
 * The player's logger, writing to android.util.Log: logI and logE for plain lines, logAI for
 * aggregated statistics lines and logSI for one statistic as key=value.
 */
package vzlogger;

import android.util.Log;

public final class Logger {
    private static final String TAG = "vzlogger";

    private Logger() {
    }

    public static void logI(String msg) {
        Log.i(TAG, msg);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    public static void logAI(String msg) {
        Log.i(TAG + "-stat", msg);
    }

    public static void logSI(String key, Number value) {
        Log.i(TAG + "-stat", key + "=" + value);
    }

    /** "[location] part1 part2 ...", the line's place in the code followed by its parts. */
    public static String insertLocation(String location, Object[] parts) {
        StringBuilder sb = new StringBuilder("[").append(location).append("]");
        for (Object part : parts) {
            sb.append(' ').append(part);
        }
        return sb.toString();
    }
}

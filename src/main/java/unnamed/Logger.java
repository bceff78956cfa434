/*
 * Writes a message to the Android log at info level, tag Logger.
 */
package unnamed;

import android.util.Log;

public final class Logger {
    public static void log(String message) {
        Log.i("Logger", message);
    }
}

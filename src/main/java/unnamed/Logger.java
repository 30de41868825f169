/*
 * readFile decodes a whole file as UTF-8 and passes any IOException to the caller. log writes one
 * debug-level Logcat line under the given tag.
 */
package unnamed;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class Logger {
    private Logger() {
    }

    // Reads to the end of the file, so /proc files that report length 0 are read whole.
    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}

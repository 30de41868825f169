// Stand-in for the Kuaishou ad SDK's APK reader: the value stored in the APK file's zip comment.
package kwai.h;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public final class b {
    private b() {
    }

    // "" when the file has no comment or is no zip.
    public static String a(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            String comment = zip.getComment();
            return comment != null ? comment : "";
        } catch (IOException e) {
            return "";
        }
    }
}

package unnamed;

import com.kwai.monitor.log.OAIDListener;

import java.lang.reflect.Method;

/**
 * What the vendor OAID lookup (OaidFetcher) found, and who hears of it.
 */
public final class OaidState {
    public static volatile String oaid;
    public static volatile boolean failed;
    public static volatile OAIDListener listener;
    public static volatile boolean fetching;

    private OaidState() {
    }

    // Reads a system property through the hidden android.os.SystemProperties API; "" on failure.
    public static String getSystemProperty(String key) {
        try {
            Method method = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) method.invoke(null, key);
        } catch (Exception ignored) {
            return "";
        }
    }
}

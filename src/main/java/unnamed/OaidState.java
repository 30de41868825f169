/*
 * Static volatile fields shared between threads, so a value the lookup thread sets is seen by
 * JsonHelper.init and others without locking. getSystemProperty only hands the key to
 * EmulatorGuard.
 */
package unnamed;

import com.kwai.monitor.log.OAIDListener;
import com.syvero.app.EmulatorGuard;

/**
 * What the vendor OAID lookup (OaidFetcher) found, and who hears of it.
 */
public final class OaidState {
    /**
     * Null until the lookup finds a value; JsonHelper.init leaves the oaid key out while it is
     * null or empty.
     */
    public static volatile String oaid;
    public static volatile boolean failed;
    public static volatile OAIDListener listener;
    public static volatile boolean fetching;

    private OaidState() {
    }

    // Reads a system property through EmulatorGuard's reader of the hidden SystemProperties API;
    // "" on failure.
    public static String getSystemProperty(String key) {
        return EmulatorGuard.INSTANCE.prop(key);
    }
}

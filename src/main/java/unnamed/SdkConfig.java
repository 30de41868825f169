/*
 * A single shared holder. config is volatile, so a value set on one thread is seen by
 * JsonHelper.init on another, and it stays null until set.
 */
package unnamed;

import com.kwai.monitor.log.TurboConfig;

/**
 * The TurboConfig that TurboAgent.init was given, for the SDK's own requests.
 */
public final class SdkConfig {
    public static final SdkConfig INSTANCE = new SdkConfig();
    public volatile TurboConfig config;

    private SdkConfig() {
    }
}

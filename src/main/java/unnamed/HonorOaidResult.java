/*
 * oaid is volatile, so a value written in onTransact is visible to other threads that read it.
 */
package unnamed;

/**
 * The OAID that Honor's service answered on its callback.
 */
public final class HonorOaidResult {
    public volatile String oaid;
}

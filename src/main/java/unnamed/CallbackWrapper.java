/*
 * Holds one OaidErrorCallback in a final field so it can be passed around as a value.
 */
package unnamed;

public final class CallbackWrapper {
    public final OaidErrorCallback callback;

    public CallbackWrapper(OaidErrorCallback callback) {
        this.callback = callback;
    }
}

/*
 * Receives a failure as a numeric code and a message; CallbackWrapper carries one.
 */
package unnamed;

public interface OaidErrorCallback {
    void onError(int code, String message);
}

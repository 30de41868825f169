/*
 * A single-method interface whose only method, retry, takes and returns nothing.
 */
package unnamed;

public interface Retryable {
    void retry();
}

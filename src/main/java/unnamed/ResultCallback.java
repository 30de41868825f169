/*
 * Receives the finished result map; returning kotlin.Unit lets a Kotlin lambda implement it
 * directly.
 */
package unnamed;

import java.util.Map;

import kotlin.Unit;

public interface ResultCallback {
    Unit onResult(Map<String, Object> result);
}

/*
 * Clearing initializer marks the value as computed and releases the supplier; a null result is
 * still cached. If the supplier throws, initializer stays set and the next getValue tries again.
 */
package unnamed;

import java.util.function.Supplier;

/**
 * Computes its value once, under a lock, on the first getValue().
 */
public final class SynchronizedLazy<T> implements LazyValue<T> {
    private Supplier<T> initializer;
    private T value;

    public SynchronizedLazy(Supplier<T> initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized T getValue() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}

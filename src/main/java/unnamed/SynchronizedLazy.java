package unnamed;

import java.util.function.Supplier;

/**
 * Computes its value once, under a lock, on the first getValue().
 */
public final class SynchronizedLazy implements LazyValue {
    private Supplier<?> initializer;
    private Object value;

    public SynchronizedLazy(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object getValue() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}

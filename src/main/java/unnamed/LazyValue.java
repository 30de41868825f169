/*
 * A source of one value of type T, read through getValue; SynchronizedLazy computes it once.
 */
package unnamed;

public interface LazyValue<T> {
    T getValue();
}

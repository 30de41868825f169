// Stand-in for a renamed class of the fragment library: the one member that OaidFetcher calls.
package androidx.fragment.app;

public abstract class y {
    public abstract void z(boolean z);
}

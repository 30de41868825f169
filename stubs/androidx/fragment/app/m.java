// Stand-in for a renamed class of the fragment library: the one member that OaidFetcher calls.
package androidx.fragment.app;

public abstract class m {
    public abstract void callStartTransitionListener(boolean z);
}

// Stand-in for a renamed class of the fragment library: the members that OaidFetcher uses.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public abstract class h {
    public final List<Object> b = new ArrayList<>();

    public abstract void e();
}

/*
 * Both HonorOaidCallback instances point back at this object, so either answer updates the same
 * result and latch. The latch starts at 2, one count per request.
 */
package unnamed;

import java.util.concurrent.CountDownLatch;

/**
 * The two callbacks of one Honor lookup, the result they fill and the latch that both count down.
 */
public final class HonorOaidCallbacks {
    public final int kind;
    /**
     * Read on the binder thread that runs onTransact; while it is null, an OAID answer is dropped.
     */
    public volatile HonorOaidResult result;
    public final HonorOaidCallback oaidCallback = new HonorOaidCallback(this);
    public final HonorOaidCallback trackingCallback = new HonorOaidCallback(this);
    public final CountDownLatch latch = new CountDownLatch(2);

    public HonorOaidCallbacks(int kind) {
        this.kind = kind;
    }
}

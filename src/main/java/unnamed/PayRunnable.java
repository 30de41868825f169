/*
 * Runs the blocking Alipay payV2 call off the main thread, then posts the result map back so that
 * MethodChannel.Result is answered on the main thread. Any kind other than 0 does nothing and
 * never answers result.
 */
package unnamed;

import com.alipay.sdk.app.PayTask;
import com.syvero.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Kind 0: pays the order off the main thread and answers the result map on the main thread.
 */
public final class PayRunnable implements Runnable {
    private final MainActivity host;
    private final String orderInfo;
    private final MethodChannel.Result result;
    private final int kind;

    public PayRunnable(MainActivity host, String orderInfo, MethodChannel.Result result, int kind) {
        this.host = host;
        this.orderInfo = orderInfo;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            // payV2 blocks until the payment ends, which is why this runs on a worker thread.
            Map<String, String> answer = new PayTask(host).payV2(orderInfo, true);
            // Posted to the UI thread because Flutter expects a Result to be answered on the main
            // thread.
            host.runOnUiThread(() -> result.success(answer));
        }
    }
}

/*
 * Connects bindService's asynchronous callback to a lookup that blocks. The service binder is put
 * on the queue its owner supplied, and bindAndRead takes it from there.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands the vendor service's binder to the lookup thread that waits on the queue.
 */
public final class OaidServiceConnection implements ServiceConnection {
    private final LinkedBlockingQueue<IBinder> binderQueue;

    public OaidServiceConnection(LinkedBlockingQueue<IBinder> binderQueue) {
        this.binderQueue = binderQueue;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // offer never blocks on this unbounded queue; each new connection adds one more binder for
        // a later take.
        binderQueue.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}

// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// The SDK's tracking: a session id, the tracker and the executor that runs tracking events.
package qd;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class b_2 {
    public static String a;
    public static d_2 b;
    public static final ExecutorService c = Executors.newCachedThreadPool();
}

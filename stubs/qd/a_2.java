// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// A tracking event: the stand-in sends nothing.
package qd;

import java.util.Map;

public class a_2 implements Runnable {
    public a_2(String eventId, String value, Map<String, Object> params) {
    }

    @Override
    public void run() {
    }
}

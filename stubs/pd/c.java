// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// Opens the payment app with the order; the app's answer comes back as an intent to the activity.
package pd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class c implements Runnable {
    private final Activity activity;
    private final xd.a_2 request;

    public c(d_2 handler, Activity activity, xd.a_2 request) {
        this.activity = activity;
        this.request = request;
    }

    @Override
    public void run() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("zalopay://pay?appid=" + request.a + "&zptranstoken=" + Uri.encode(request.b))));
    }
}

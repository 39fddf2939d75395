// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
package pd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class b_2 {
    /** App id. */
    public int a;
    /** The handler of the payment under way, or null. */
    public d_2 b;
    /** Order info. */
    public rd.a_2 c = new rd.a_2();

    protected b_2(int appId) {
        a = appId;
    }

    /** Opens the payment app's store listing. */
    public void a(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=vn.com.vng.zalopay")));
    }
}

// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
package pd;

import android.net.Uri;

public class e_2 {
    /** The query value of key in uri, or null. */
    public static String b(Uri uri, String key) {
        return uri.getQueryParameter(key);
    }
}

// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// The SDK object: set up for one app id and environment.
package d1;

import pd.a_2;
import pd.b_2;

public class s_2 extends b_2 {
    public static s_2 c;

    public s_2(int appId, a_2 environment) {
        super(appId);
    }

    /** The SDK object; one for app id 0 when none was set up. */
    public static b_2 f() {
        if (c == null) c = new s_2(0, a_2.PRODUCTION);
        return c;
    }
}

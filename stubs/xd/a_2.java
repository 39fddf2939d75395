// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// A payment request: a app id, b token.
package xd;

public class a_2 {
    public final int a;
    public final String b;

    public a_2(int appId, String zpToken) {
        a = appId;
        b = zpToken;
    }
}

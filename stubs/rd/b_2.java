// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// A payment result for the SDK's tracking.
package rd;

public class b_2 {
    public final a_2 a;

    public b_2(a_2 info) {
        a = info;
    }
}

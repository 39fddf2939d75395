// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// The handler of one payment: its listener and what the payment app answered.
package pd;

public class d_2 {
    public g_2 a;
    public rd.a_2 b = new rd.a_2();

    public d_2(g_2 listener) {
        a = listener;
    }

    /** Reports a payment's result to the SDK's tracking: the stand-in sends nothing. */
    public static void a(rd.b_2 result, String zaloPayId) {
    }
}

// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// Tracking settings: a address, b timeout in ms.
package qd;

public class c {
    public static class a_2 {
        public String a;
        public int b;
    }

    public final a_2 a;

    public c(a_2 settings) {
        a = settings;
    }
}

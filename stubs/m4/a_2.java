// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
package m4;

public class a_2 {
    /** Ends an SDK call; nothing to do in the stand-in. */
    public static void L() {
    }
}

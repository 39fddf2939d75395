// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// The tracker.
package qd;

public class d_2 {
    public d_2(sd.a_2 sender, c settings) {
    }
}

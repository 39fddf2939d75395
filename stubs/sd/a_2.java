// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// The tracker's sender: the stand-in sends nothing.
package sd;

public class a_2 {
}

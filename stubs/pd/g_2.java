// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// The listener of a payment's result.
package pd;

public interface g_2 {
    /** Cancelled. */
    void a();

    /** Paid. */
    void b(String transId, String zpToken, String appTransId);

    /** Failed. */
    void c(f_2 result, String zpToken, String appTransId);
}

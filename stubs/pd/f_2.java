// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
package pd;

public enum f_2 {
    FAIL
}

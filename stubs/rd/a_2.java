// Stand-in for the ZaloPay payment SDK (not served; a billing service, not rebuilt): it answers unpaid.
// Order and result info: a app id, b token, c user agent, d SDK version, f transaction id,
// g app transaction id, h result code, i click id.
package rd;

public class a_2 {
    public int a;
    public String b;
    public String c;
    public String d;
    public String f;
    public String g;
    public int h;
    public String i;
}

package androidx.activity;

/** The udpxy flags that MainApp sets: u0, the binary exists; v0, it can execute. */
public final class k_2 {

    public static Boolean u0, v0;
}

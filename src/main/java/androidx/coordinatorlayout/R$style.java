package androidx.coordinatorlayout;

// Static resource reference class for androidx.coordinatorlayout
public final class R$style {
    // Known style resource IDs
    public static final int a = 0x7f11021d;
}

package com.google.android.material;

// Static resource reference class for com.google.android.material
public final class R$style {
    // Known style resource IDs
    public static final int a = 0x7f11010b;
    /**
     * Values must match the generated resource table; all share the 0x7f11 prefix.
     */
    public static final int b = 0x7f1101f8;
    public static final int c = 0x7f1101fe;
}

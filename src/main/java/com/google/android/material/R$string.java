package com.google.android.material;

// Static resource reference class for com.google.android.material
public final class R$string {
    // Known string resource IDs
    public static final int a = 0x7f100073;
    /**
     * Must equal the compiled resource table entry; it shares a's 0x7f10 prefix.
     */
    public static final int b = 0x7f100074;
}

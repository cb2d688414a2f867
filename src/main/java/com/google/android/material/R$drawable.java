package com.google.android.material;

// Static resource reference class for com.google.android.material
public final class R$drawable {
    // Known drawable resource IDs
    public static final int a = 0x7f08009a;
}

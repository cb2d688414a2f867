package com.vk.sdk;

// Static resource reference class for com.vk.sdk
public final class R$style {
    // Known style resource IDs
    public static final int a = 0x7f1101a3;
}

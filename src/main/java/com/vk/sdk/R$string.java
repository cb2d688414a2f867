package com.vk.sdk;

// Static resource reference class for com.vk.sdk
public final class R$string {
    // Known string resource IDs
    public static final int a = 0x7f100300;
}

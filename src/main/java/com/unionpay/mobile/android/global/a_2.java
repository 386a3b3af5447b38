package com.unionpay.mobile.android.global;

/**
 * Sizes in pixels shared by the list controls.
 */
public final class a_2 {

    // row height
    public static final int y = 50;
    // icon and right-control size
    public static final int E = 24;
    // header height
    public static final int m = 60;
}

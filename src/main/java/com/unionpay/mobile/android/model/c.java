package com.unionpay.mobile.android.model;

/**
 * One list entry: its text, and its kind (0 gets the list's icon).
 */
public final class c {

    private String a = null;
    private int b = 0;

    public c(final String text, final int kind) {
        this.a = text;
        this.b = kind;
    }

    public final String c() {
        return this.a;
    }

    public final int d() {
        return this.b;
    }
}

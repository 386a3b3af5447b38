package com.unionpay.mobile.android.model;

/**
 * One list entry: its text, and its kind (0 gets the list's icon).
 */
public final class c {

    private String text = null;
    private int kind = 0;

    public c(final String text, final int kind) {
        this.text = text;
        this.kind = kind;
    }

    public final String c() {
        return this.text;
    }

    public final int d() {
        return this.kind;
    }
}

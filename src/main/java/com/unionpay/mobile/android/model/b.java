package com.unionpay.mobile.android.model;

import java.util.List;

/**
 * Entries of a list screen: S for the list control e, i for the selector g, and E the selected
 * index of i (-1 when i is empty).
 */
public final class b {

    public List<c> S = null;
    public List<c> i = null;
    public int E = 0;
}

package com.unionpay.mobile.android.nocard.views.listview;

import android.view.View;

/**
 * Header tap handler of e: opens or closes its list.
 */
final class f implements View.OnClickListener {
    final e a;

    f(e owner) {
        super();
        a = owner;
    }

    public final void onClick(View view) {
        a.a();
    }
}

package com.unionpay.mobile.android.nocard.views.listview;

import android.view.View;

/**
 * Header tap handler of g: opens or closes its list.
 */
final class h implements View.OnClickListener {
    final g a;

    h(g owner) {
        super();
        a = owner;
    }

    public final void onClick(View view) {
        a.a();
    }
}

package com.unionpay.mobile.android.nocard.views.listview;

import android.view.View;

/**
 * Secondary handler for a row: sends the index from the view's Integer tag to the listener's
 * b(int).
 */
final class c implements View.OnClickListener {
    final a_2.a_3 a;
    
    c(a_2.a_3 adapter) {
        super();
        a = adapter;
    }

    public final void onClick(View view) {
        if (a.outer.f != null) {
            a.outer.f.b((Integer) view.getTag());
        }
    }
}

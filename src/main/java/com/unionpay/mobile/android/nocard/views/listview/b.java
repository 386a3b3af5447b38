package com.unionpay.mobile.android.nocard.views.listview;

import android.view.View;

/**
 * Row tap handler: sends the row's index, taken from its Integer tag, to the list's listener
 * a(int).
 */
final class b implements View.OnClickListener {
    final a_2 a;
    
    b(a_2 owner) {
        super();
        a = owner;
    }

    public final void onClick(View view) {
        if (a.f != null) {
            a.f.a(((Integer) view.getTag()).intValue());
        }
    }
}

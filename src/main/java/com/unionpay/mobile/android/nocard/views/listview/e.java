package com.unionpay.mobile.android.nocard.views.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Header row plus a collapsible list built from the model's S entries; choosing an entry is
 * forwarded to the listener as f(index).
 */
public final class e extends LinearLayout implements
        com.unionpay.mobile.android.nocard.views.listview.a_2.b {

    public interface a_2 {
        void a(View panel);

        void f(int index);
    };

    private d a = null;
    private com.unionpay.mobile.android.nocard.views.listview.a_2 b = null;
    private com.unionpay.mobile.android.model.b c_2 = null;
    private a_2 d_2 = null;

    public e(final Context context,
            final com.unionpay.mobile.android.model.b model,
            final a_2 listener) {
        super(context);

        this.c_2 = model;
        this.d_2 = listener;

        // drawables
        com.unionpay.mobile.android.resource.c resources = com.unionpay.mobile.android.resource.c.a(context);
        Drawable normalDrawable = com.unionpay.mobile.android.utils.d
                .a(com.unionpay.mobile.android.utils.d.a(true), com.unionpay.mobile.android.utils.d.a(false));
        int rightWidth = com.unionpay.mobile.android.global.a_2.E;
        resources.a(1016,
                rightWidth, rightWidth);
        Drawable controledDrawable = resources.a(1011);

        setOrientation(LinearLayout.VERTICAL);

        // header
        a = new d(context, normalDrawable,
                resources.a(1031), controledDrawable);
        a.setId(a.hashCode());
        // The header shows entry 0 initially, so S must hold at least one item.
        c(0);
        a.setOnClickListener(new f(this));
        addView(
                a,
                new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, com.unionpay.mobile.android.global.a_2.y));

        // listview
        b = new com.unionpay.mobile.android.nocard.views.listview.a_2(context, this.c_2.S, this);
        // Passing null clears the per-item drawables, so no row gets an extra icon.
        b.a(null);
        b.b();
        // The list starts collapsed; tapping the header calls a() to toggle it.
        b.setVisibility(View.GONE);
        addView(b);
    }

    /**
     * Toggles the list, notifies the listener with the list view, and blanks the header while the
     * list is open.
     */
    public final void a() {
        if (this.b == null) {
            return;
        }
        int visibility = this.b.getVisibility();
        int newVisibility = visibility == View.GONE ? View.VISIBLE
                : View.GONE;
        Log.e("uppay", "visible = " + newVisibility);
        this.b
                .setVisibility(newVisibility);
        if (this.d_2 != null) {
            this.d_2.a(this.b);
        }

        if (newVisibility != View.GONE) {
            this.a.a("");
        }
    }

    @Override
    public final void a(int index) {
        if (this.d_2 != null) {
            this.d_2.f(index);
        }
    }

    /**
     * Ignored here; only row taps are acted on.
     */
    @Override
    public final void b(int index) {
    }

    public final void c(int index) {

        String text = this.c_2.S.get(index).c();
        this.a.a(text);
    }

    /**
     * Reports the header's id, which was set from its hash code.
     */
    public final int getId() {
        return this.a.getId();
    }
};

package com.unionpay.mobile.android.nocard.views.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Selector with a header and a collapsible list over the model's i entries; E holds the selected
 * index.
 */
public final class g extends LinearLayout implements
        com.unionpay.mobile.android.nocard.views.listview.a_2.b {

    public interface a_2 {

        void f(int index);
    }

    private d a = null;
    private com.unionpay.mobile.android.nocard.views.listview.a_2 b = null;
    private com.unionpay.mobile.android.model.b c_2 = null;
    private a_2 d_2 = null;

    public g(final Context context,
            final com.unionpay.mobile.android.model.b model,
            final a_2 listener) {
        super(context);

        this.c_2 = model;
        this.d_2 = listener;

        com.unionpay.mobile.android.resource.c resources = com.unionpay.mobile.android.resource.c.a(context);
        Drawable normalDrawable = com.unionpay.mobile.android.utils.d
                .a(com.unionpay.mobile.android.utils.d.a(true), com.unionpay.mobile.android.utils.d.a(false));
        int rightWidth = com.unionpay.mobile.android.global.a_2.E;
        resources.a(1016,
                rightWidth, rightWidth);
        Drawable controledDrawable = resources.a(1011);

        setOrientation(LinearLayout.VERTICAL);

        // header
        this.c_2.E = 0;
        a = new d(context, normalDrawable,
                resources.a(1031), controledDrawable);
        a.a(this.c_2.i.get(0).c());
        a.setOnClickListener(new h(this));
        addView(a, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                com.unionpay.mobile.android.global.a_2.m));

        // listview
        b = new com.unionpay.mobile.android.nocard.views.listview.a_2(context, this.c_2.i, this);
        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        drawables.add(resources.a(1016, rightWidth,
                rightWidth));
        b.a(drawables);
        b.b();
        b.setVisibility(View.GONE);
        addView(b);
    }

    /**
     * Toggles the list; on collapse the header shows the selected entry's text, while open it is
     * blank.
     */
    final void b() {
        if (b == null) {
            return;
        }
        int visibility = this.b.getVisibility();
        int newVisibility = visibility == View.GONE ? View.VISIBLE
                : View.GONE;
        this.b
                .setVisibility(newVisibility);

        if (newVisibility == View.GONE && this.c_2.E >= 0) {
            this.a.a(this.c_2.i.get(this.c_2.E)
                    .c());
        } else {
            this.a.a("");
        }
    }

    public final void a() {
        b();
    }

    /**
     * Selecting a row stores it in E, collapses the list, and shows that entry in the header.
     */
    @Override
    public final void a(int index) {
        this.c_2.E = index;
        b();
        this.a
                .a(this.c_2.i.get(index).c());
    }

    /**
     * The secondary row action is passed on to the listener as f(index).
     */
    @Override
    public final void b(int index) {
        if (this.d_2 != null) {
            this.d_2.f(index);
        }
    }

    /**
     * Removes entry index and keeps E pointing at the same item, e.g. with E=3, removing 1 makes
     * E=2; removing the selected item resets E to 0, and an empty list sets E to -1. The rows are
     * rebuilt in both cases, so an empty list shows none.
     */
    public final void c(int index) {
        com.unionpay.mobile.android.model.b model = this.c_2;
        if (model.i != null
                && index < model.i.size()) {
            model.i.remove(index);
        }
        if (this.c_2.i != null && this.c_2.i.size() > 0) {
            if (index == this.c_2.E) {
                this.c_2.E = 0;
            } else if (index < this.c_2.E) {
                this.c_2.E -= 1;
            }
        } else {
            this.c_2.E = -1;
        }
        // Rebuilds the rows so that positions and tags match the shortened list.
        b.a();
    }
};

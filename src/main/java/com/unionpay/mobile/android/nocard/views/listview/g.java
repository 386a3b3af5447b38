/*
 * Single-choice drop-down over model.i, with model.E holding the selected index or -1 when the
 * list is empty. The header shows the selected entry; a() or b() toggles the list below it,
 * clearing the header while open and showing entry E again on close. A tap on a row stores its
 * index in E, closes the list and shows that entry. The list's other row callback is passed on as
 * listener f(index), and c(index) deletes an entry, keeps E consistent and rebuilds the rows.
 */
package com.unionpay.mobile.android.nocard.views.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class g extends LinearLayout implements
        com.unionpay.mobile.android.nocard.views.listview.a_2.b {

    public interface a_2 {

        void f(int index);
    }

    private d header = null;
    private com.unionpay.mobile.android.nocard.views.listview.a_2 list = null;
    private com.unionpay.mobile.android.model.b model = null;
    private a_2 listener = null;

    public g(final Context context,
            final com.unionpay.mobile.android.model.b model,
            final a_2 listener) {
        super(context);

        this.model = model;
        this.listener = listener;

        com.unionpay.mobile.android.resource.c resources = com.unionpay.mobile.android.resource.c.a(context);
        Drawable normalDrawable = com.unionpay.mobile.android.utils.d
                .a(com.unionpay.mobile.android.utils.d.a(true), com.unionpay.mobile.android.utils.d.a(false));
        int rightWidth = com.unionpay.mobile.android.global.a_2.E;
        resources.a(1016,
                rightWidth, rightWidth);
        Drawable controledDrawable = resources.a(1011);

        setOrientation(LinearLayout.VERTICAL);

        // header
        this.model.E = 0;
        header = new d(context, normalDrawable,
                resources.a(1031), controledDrawable);
        header.a(this.model.i.get(0).c());
        header.setOnClickListener(new h(this));
        // The header height here is global m, while the list rows use y.
        addView(header, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                com.unionpay.mobile.android.global.a_2.m));

        // listview
        list = new com.unionpay.mobile.android.nocard.views.listview.a_2(context, this.model.i, this);
        // Rows whose item has d() equal to 0 show this one drawable as their icon.
        ArrayList<Drawable> drawables = new ArrayList<Drawable>();
        drawables.add(resources.a(1016, rightWidth,
                rightWidth));
        list.a(drawables);
        list.b();
        list.setVisibility(View.GONE);
        addView(list);
    }

    final void b() {
        if (list == null) {
            return;
        }
        int visibility = this.list.getVisibility();
        int newVisibility = visibility == View.GONE ? View.VISIBLE
                : View.GONE;
        this.list
                .setVisibility(newVisibility);

        // Closing with a valid selection, e.g. E=2, shows entry 2; opening, or closing with E=-1,
        // shows empty text.
        if (newVisibility == View.GONE && this.model.E >= 0) {
            this.header.a(this.model.i.get(this.model.E)
                    .c());
        } else {
            this.header.a("");
        }
    }

    public final void a() {
        b();
    }

    /**
     * A row tap comes from the open list, so b() closes it, and the header then shows the tapped
     * entry.
     */
    @Override
    public final void a(int index) {
        this.model.E = index;
        b();
        this.header
                .a(this.model.i.get(index).c());
    }

    @Override
    public final void b(int index) {
        if (this.listener != null) {
            this.listener.f(index);
        }
    }

    /**
     * Removes entry index and keeps E pointing at the same item, e.g. with E=3, removing 1 makes
     * E=2; removing the selected item resets E to 0, and an empty list sets E to -1. The rows are
     * rebuilt in both cases, so an empty list shows none.
     */
    public final void c(int index) {
        // An out-of-range index removes nothing, but E is still adjusted against it below.
        if (this.model.i != null
                && index < this.model.i.size()) {
            this.model.i.remove(index);
        }
        if (this.model.i != null && this.model.i.size() > 0) {
            if (index == this.model.E) {
                this.model.E = 0;
            } else if (index < this.model.E) {
                this.model.E -= 1;
            }
        } else {
            this.model.E = -1;
        }
        // The list holds this same model.i object, so the rebuild shows the removal.
        list.a();
    }
};

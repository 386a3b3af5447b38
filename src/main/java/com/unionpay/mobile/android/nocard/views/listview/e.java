/*
 * Collapsible panel: a header row d showing text and, below it, an a_2 list of model.S entries
 * that starts hidden. a() toggles the list, reports the list to the listener's a(View), and clears
 * the header text when the list opens. A tap on a row in the list is passed on as the listener's
 * f(index), while the list's other callback b(int) is ignored; c(index) puts entry index's text in
 * the header.
 */
package com.unionpay.mobile.android.nocard.views.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class e extends LinearLayout implements
        com.unionpay.mobile.android.nocard.views.listview.a_2.b {

    /**
     * This nested interface shadows the list class of the same simple name, so the list type is
     * written fully qualified in this class.
     */
    public interface a_2 {
        void a(View panel);

        void f(int index);
    };

    private d header = null;
    private com.unionpay.mobile.android.nocard.views.listview.a_2 list = null;
    private com.unionpay.mobile.android.model.b model = null;
    private a_2 listener = null;

    public e(final Context context,
            final com.unionpay.mobile.android.model.b model,
            final a_2 listener) {
        super(context);

        this.model = model;
        this.listener = listener;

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
        header = new d(context, normalDrawable,
                resources.a(1031), controledDrawable);
        // getId below returns this id, so the panel reports the header's id as its own.
        header.setId(header.hashCode());
        // Shows entry 0 at start, so model.S must hold at least one item, and the header must
        // already exist.
        c(0);
        header.setOnClickListener(new f(this));
        addView(
                header,
                new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, com.unionpay.mobile.android.global.a_2.y));

        // listview
        list = new com.unionpay.mobile.android.nocard.views.listview.a_2(context, this.model.S, this);
        // Passing null leaves the rows with no default icon.
        list.a(null);
        list.b();
        // The rows are built first and then hidden until a() opens the list.
        list.setVisibility(View.GONE);
        addView(list);
    }

    public final void a() {
        if (this.list == null) {
            return;
        }
        int visibility = this.list.getVisibility();
        // Flips between GONE and VISIBLE; any other state counts as shown and becomes GONE.
        int newVisibility = visibility == View.GONE ? View.VISIBLE
                : View.GONE;
        Log.e("uppay", "visible = " + newVisibility);
        this.list
                .setVisibility(newVisibility);
        if (this.listener != null) {
            this.listener.a(this.list);
        }

        // Opening clears the header text; closing leaves it as it is.
        if (newVisibility != View.GONE) {
            this.header.a("");
        }
    }

    @Override
    public final void a(int index) {
        if (this.listener != null) {
            this.listener.f(index);
        }
    }

    @Override
    public final void b(int index) {
    }

    /**
     * index must be a valid position in model.S.
     */
    public final void c(int index) {

        String text = this.model.S.get(index).c();
        this.header.a(text);
    }

    public final int getId() {
        return this.header.getId();
    }
};

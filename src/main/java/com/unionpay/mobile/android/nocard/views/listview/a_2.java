/*
 * Vertical layout that draws one row per item of the items list by calling its own adapter a_3 for
 * each position, without a ListView. Callers set icons with a(List), then call b(), which creates
 * the adapter once and builds the rows; a() rebuilds them after the list changes. Each row stores
 * its position as an Integer tag: the b forwarder reports a row tap to listener f's a(int), and
 * the c forwarder set inside the row reports to f's b(int).
 */
package com.unionpay.mobile.android.nocard.views.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.List;

public final class a_2 extends LinearLayout {

    /**
     * Stored by reference, so an owner that edits the same list (g.c removes entries) sees the
     * change after a() rebuilds.
     */
    private List<com.unionpay.mobile.android.model.c> items = null;
    private a_3 adapter = null;
    private Context context = null;
    private static final int DEFAULT_HEIGHT = com.unionpay.mobile.android.global.a_2.y;
    private int rowHeight = -1;
    /**
     * Package-visible so the b and c forwarders can reach the listener; may be null, in which case
     * clicks are ignored.
     */
    b f = null;
    private Drawable rowBackground = null;
    private List<Drawable> icons = null;
    private Drawable rightControl = null;

    /**
     * a(index) is called when a row is tapped; b(index) is called through the forwarder each row
     * gets from the adapter.
     */
    public interface b {

        void a(int index);

        void b(int index);
    }

    public a_2(final Context context, final List<com.unionpay.mobile.android.model.c> items,
            final b listener) {
        super(context);

        this.context = context;
        this.items = items;
        this.f = listener;

        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Requires adapter to be set; use b(), which creates the adapter first. Each rebuild discards
     * previous children.
     */
    public final void a() {
        removeAllViews();
        int count = this.adapter.getCount();
        // Row height is rowHeight when set, otherwise the global default; rowHeight starts at -1,
        // so the default applies.
        int height = rowHeight == -1 ? DEFAULT_HEIGHT : rowHeight;
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                height);
        Drawable backDrawable = null;
        Drawable pressedDrawable = null;
        for (int i = 0; i < count; ++i) {
            // A null convertView and parent make getView build a fresh row every time and skip its
            // focus-blocking step on the parent.
            View view = adapter.getView(i, null, null);
            view.setOnClickListener(new com.unionpay.mobile.android.nocard.views.listview.b(this));
            this.addView(view, params);
            // With one row both drawables come from d.a; otherwise, e.g. with count 3, row 0 uses
            // second argument 3, row 1 uses 0 and row 2 uses 12.
            if (count == 1) {
                backDrawable = com.unionpay.mobile.android.utils.d.a(true);
                pressedDrawable = com.unionpay.mobile.android.utils.d.a(false);
            } else {
                if (i == 0) {
                    backDrawable = com.unionpay.mobile.android.utils.d.b(0xfff3f9fd, 3);
                    pressedDrawable = com.unionpay.mobile.android.utils.d.b(0xff3f9fdf, 3);
                } else if (i == count - 1) {
                    backDrawable = com.unionpay.mobile.android.utils.d.b(0xfff3f9fd, 12);
                    pressedDrawable = com.unionpay.mobile.android.utils.d.b(0xff3f9fdf, 12);
                } else {
                    backDrawable = com.unionpay.mobile.android.utils.d.b(0xfff3f9fd, 0);
                    pressedDrawable = com.unionpay.mobile.android.utils.d.b(0xff3f9fdf, 0);
                }
            }
            // The normal and pressed drawables are merged into a single background by d.a.
            view.setBackgroundDrawable(com.unionpay.mobile.android.utils.d.a(backDrawable,
                    pressedDrawable));
        }
    }

    /**
     * Clears rowBackground and rightControl and keeps only the list; a row uses its first drawable
     * when its item's d() is 0.
     */
    public final void a(List<Drawable> drawables) {
        rowBackground = null;
        this.icons = drawables;
        rightControl = null;
    }

    /**
     * Repeat calls reuse the same adapter and only rebuild the rows.
     */
    public final void b() {
        if (this.adapter == null) {
            this.adapter = new a_3();
        }
        a();
    }

    /**
     * Read only by a(); getItem returns null and every id is 0, so rows are built by position
     * alone.
     */
    final class a_3 extends BaseAdapter {

        // enclosing list, used by the delete forwarder to reach the listener
        final a_2 outer = a_2.this;

        public final int getCount() {
            // A null or empty items list gives zero rows, so a() then leaves the layout empty.
            if (items == null || items.size() <= 0) {
                return 0;
            }
            return items.size();
        }

        public final Object getItem(int position) {
            return null;
        }

        public final long getItemId(int position) {
            return 0;
        }

        public final View getView(int position, View convertView,
                ViewGroup parent) {
            View view;
            d row;
            if (null != parent) {
                parent.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            }
            if (null == convertView) {
                Drawable defaultDrawable = null;
                // A row gets a default icon only when its item's d() is 0 and icons were set; only
                // the first icon is ever used.
                if (items.get(position).d() == 0 && null != icons) {
                    defaultDrawable = icons.get(0);
                }
                row = new d(context, rowBackground, defaultDrawable, rightControl);
                row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                view = row;
            } else {
                view = convertView;
                // A reused view must be a row d, or this cast fails.
                row = (d) view;
            }
            // Both forwarders cast this tag back to the row index, so it must be set before a
            // click can happen.
            view.setTag(Integer.valueOf(position));
            row.a(items.get(position).c());
            row.a(new c(this));
            row.a(position);

            return view;
        }
    }
}

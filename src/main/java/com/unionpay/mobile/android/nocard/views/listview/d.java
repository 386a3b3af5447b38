/*
 * Builds one horizontal row for the a_2 list: an optional square icon, a label that takes the free
 * width, and a right control image. The three a methods set the text, listener and tag after
 * construction, as a_2's adapter does for each row.
 */
package com.unionpay.mobile.android.nocard.views.listview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row: an optional icon, the text, and a right control with its own listener and Integer tag.
 */
final class d extends LinearLayout {

    private TextView label = null;
    private ImageView control = null;

    d(Context context, Drawable background, Drawable icon, Drawable rightControl) {
        super(context);

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        if (background != null) {
            // A null background leaves the row without one here, and a_2 later sets its own normal
            // and pressed background on each row it adds.
            setBackgroundDrawable(background);
        }
        int size = com.unionpay.mobile.android.global.a_2.E;
        if (icon != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(icon);
            addView(iconView, new LayoutParams(size, size));
        }
        label = new TextView(context);
        // Width 0 with weight 1 makes the label fill all remaining space, which pushes the control
        // to the right edge.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        control = new ImageView(context);
        control.setImageDrawable(rightControl);
        addView(control, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    final void a(String text) {
        label.setText(text);
    }

    final void a(View.OnClickListener listener) {
        control.setOnClickListener(listener);
    }

    /**
     * The right control's tag, read back by its listener as the row index.
     */
    final void a(int index) {
        control.setTag(Integer.valueOf(index));
    }
}

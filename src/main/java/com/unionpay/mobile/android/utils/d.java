package com.unionpay.mobile.android.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Row backgrounds: rounded rectangles and their normal/pressed selectors.
 */
public final class d {

    private static final float RADIUS = 10f;

    /**
     * The background of a list's only row: all four corners rounded, normal for true, pressed for
     * false.
     */
    public static Drawable a(boolean normal) {
        return b(normal ? 0xfff3f9fd : 0xff3f9fdf, 15);
    }

    /**
     * A rectangle of the given colour; the bits of corners round top-left (1), top-right (2),
     * bottom-right (4) and bottom-left (8), so 3 rounds the top two, 12 the bottom two, 0 none.
     */
    public static Drawable b(int color, int corners) {
        float[] radii = new float[8];
        for (int i = 0; i < 4; ++i) {
            if ((corners & (1 << i)) != 0) {
                radii[2 * i] = RADIUS;
                radii[2 * i + 1] = RADIUS;
            }
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadii(radii);
        return drawable;
    }

    /**
     * Shows pressed while pressed, otherwise normal.
     */
    public static Drawable a(Drawable normal, Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
        drawable.addState(new int[] {}, normal);
        return drawable;
    }
}

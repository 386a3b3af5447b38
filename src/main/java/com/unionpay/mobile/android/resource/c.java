package com.unionpay.mobile.android.resource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

/**
 * Drawables of the list controls by numeric id: 1011 the header's right control, 1016 the entry
 * icon, 1031 the header icon. Plain placeholders of distinct colours; null for other ids.
 */
public final class c {

    private c() {
    }

    public static c a(Context context) {
        return new c();
    }

    public final Drawable a(int id) {
        return a(id, -1, -1);
    }

    /**
     * Sized w x h when both are given (positive).
     */
    public final Drawable a(int id, int w, int h) {
        int color;
        switch (id) {
        case 1011:
            color = 0xff808080;
            break;
        case 1016:
            color = 0xff2080e0;
            break;
        case 1031:
            color = 0xffe04040;
            break;
        default:
            return null;
        }
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.getPaint().setColor(color);
        if (w > 0 && h > 0) {
            drawable.setIntrinsicWidth(w);
            drawable.setIntrinsicHeight(h);
        }
        return drawable;
    }
}

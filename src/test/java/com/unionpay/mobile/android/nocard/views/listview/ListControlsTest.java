/*
 * Robolectric tests for the list controls a_2, e and g, built from lists of c entries and checked
 * only through the Android view tree. The helpers read each row as a ViewGroup: its first TextView
 * gives the text and its last child is the right-hand control. They also switch the
 * StateListDrawable background between pressed and normal to read the GradientDrawable's corners
 * and colour. Every callback appends to the shared calls list, and each test compares that list in
 * tap order.
 */
package com.unionpay.mobile.android.nocard.views.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.unionpay.mobile.android.model.b;
import com.unionpay.mobile.android.model.c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListControlsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit 4 creates a new test-class instance for each test method, so this list starts empty in
     * every test.
     */
    private final List<Object> calls = new ArrayList<Object>();

    private static List<c> entries(String... texts) {
        List<c> list = new ArrayList<c>();
        for (String text : texts) {
            // Every entry gets 0 as its second argument; the selector test appends an entry with 1
            // by hand.
            list.add(new c(text, 0));
        }
        return list;
    }

    /**
     * Returns the first TextView child's text, so a row with a leading ImageView still yields its
     * label; null means the row has no TextView child at all.
     */
    private static String text(View row) {
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); ++i) {
            if (group.getChildAt(i) instanceof TextView) {
                return ((TextView) group.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }

    private static View rightControl(View row) {
        ViewGroup group = (ViewGroup) row;
        // With no children the index is -1, and getChildAt then returns null rather than throwing.
        return group.getChildAt(group.getChildCount() - 1);
    }

    // which corners (top-left, top-right, bottom-right, bottom-left) of the row's normal background are round
    private static String corners(View row, boolean pressed) {
        StateListDrawable states = (StateListDrawable) row.getBackground();
        // getCurrent reflects the last setState, so the state must be set first; an empty array
        // selects the normal item. This changes the row's live background state.
        states.setState(pressed ? new int[] { android.R.attr.state_pressed } : new int[0]);
        // The eight radii are x,y pairs per corner, so the loop reads indices 0, 2, 4 and 6, one
        // per corner; for example, only the first four non-zero gives "1100".
        float[] radii = ((GradientDrawable) states.getCurrent()).getCornerRadii();
        String s = "";
        for (int i = 0; i < 8; i += 2) {
            s += radii[i] > 0 ? "1" : "0";
        }
        return s;
    }

    private static int color(View row, boolean pressed) {
        StateListDrawable states = (StateListDrawable) row.getBackground();
        states.setState(pressed ? new int[] { android.R.attr.state_pressed } : new int[0]);
        return ((GradientDrawable) states.getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void listBuildsRowsWithPositionBackgroundsAndReportsTaps() {
        a_2 list = new a_2(context, entries("工商银行", "建设银行", "农业银行"), new a_2.b() {
            public void a(int index) {
                calls.add("row" + index);
            }

            public void b(int index) {
                calls.add("right" + index);
            }
        });
        list.b();

        assertEquals(3, list.getChildCount());
        assertEquals("建设银行", text(list.getChildAt(1)));
        // For three rows the test expects top corners on the first row (1100), none on the middle
        // row (0000, checked pressed), and bottom corners on the last row (0011).
        assertEquals("1100", corners(list.getChildAt(0), false));
        assertEquals("0000", corners(list.getChildAt(1), true));
        assertEquals("0011", corners(list.getChildAt(2), false));
        assertNotEquals(color(list.getChildAt(0), false), color(list.getChildAt(0), true));

        list.getChildAt(2).performClick();
        rightControl(list.getChildAt(1)).performClick();
        // The whole-row tap on row 2 and the right-control tap on row 1 are recorded in that
        // order.
        assertEquals(Arrays.<Object>asList("row2", "right1"), calls);

        // A single row is built with a null callback and only its background is read; all four
        // corners are expected round.
        a_2 single = new a_2(context, entries("工商银行"), null);
        single.b();
        assertEquals("1111", corners(single.getChildAt(0), true));
    }

    @Test
    public void headerOpensListAndRowReportsItsIndex() {
        b model = new b();
        model.S = entries("储蓄卡", "信用卡");
        e view = new e(context, model, new e.a_2() {
            public void a(View panel) {
                calls.add(panel);
            }

            public void f(int index) {
                calls.add(index);
            }
        });
        View header = view.getChildAt(0);
        a_2 list = (a_2) view.getChildAt(1);
        assertEquals("储蓄卡", text(header));
        assertEquals(View.GONE, list.getVisibility());

        header.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("", text(header));
        list.getChildAt(1).performClick();
        header.performClick();
        assertEquals(View.GONE, list.getVisibility());
        // The first tap opens the panel and the second closes it, each recording the list view.
        // The index 1 from the row tap sits between them.
        assertEquals(Arrays.<Object>asList(list, 1, list), calls);
        view.c(1);
        assertEquals("信用卡", text(header));
    }

    @Test
    public void selectorSelectsRowAndKeepsSelectionOnRemove() {
        b model = new b();
        model.i = entries("卡1", "卡2", "卡3");
        // Adding this entry makes row 3 the one built without the leading ImageView.
        model.i.add(new c("卡4", 1));
        g view = new g(context, model, new g.a_2() {
            public void f(int index) {
                calls.add(index);
            }
        });
        View header = view.getChildAt(0);
        a_2 list = (a_2) view.getChildAt(1);
        assertEquals("卡1", text(header));
        // kind 0 rows carry the icon, others not
        assertTrue(((ViewGroup) list.getChildAt(0)).getChildAt(0) instanceof ImageView);
        assertTrue(((ViewGroup) list.getChildAt(3)).getChildAt(0) instanceof TextView);

        header.performClick();
        assertEquals("", text(header));
        list.getChildAt(2).performClick();
        assertEquals(2, model.E);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("卡3", text(header));
        rightControl(list.getChildAt(3)).performClick();
        // The row tap at index 2 adds nothing to calls and shows up only through model.E. The
        // right-control tap on row 3 reports 3.
        assertEquals(Arrays.<Object>asList(3), calls);

        // Trace of the asserted values: with 卡3 selected at 2, c(0) moves E to 1, where row 1 now
        // shows 卡3. c(1) gives E 0, and two more calls leave E at -1 with no rows.
        view.c(0);
        assertEquals(1, model.E);
        assertEquals("卡3", text(list.getChildAt(model.E)));
        view.c(1);
        assertEquals(0, model.E);
        view.c(1);
        view.c(0);
        assertEquals(-1, model.E);
        assertEquals(0, list.getChildCount());
        // With no rows left, opening and closing the header still leaves its text empty.
        header.performClick();
        header.performClick();
        assertEquals("", text(header));
    }
}

/*
 * Measures AspectRatioImageView under Robolectric with a 200x100 drawable, so every expected size
 * keeps a 2:1 ratio outside the padding. Each test builds the view from attributes, measures it
 * with given MeasureSpecs and compares "WxH" strings. parent() puts the view in a FrameLayout that
 * carries the id parentId refers to, with either a fixed size or MATCH_PARENT.
 */
package com.ralsavia;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The flags value is always set. The other arguments come in pairs of a letter and a value: h
     * sets heightRatio, p sets parentId, w sets widthRatio and x sets padding, chosen by the
     * letter's index in "hpwx".
     */
    private static AspectRatioImageView view(String flags, String... more) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioFlags, flags);
        for (int i = 0; i < more.length; i += 2) {
            attrs.addAttribute(new int[] {R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio,
                    android.R.attr.padding}["hpwx".indexOf(more[i])], more[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageDrawable(drawable(200, 100));
        return view;
    }

    private static Drawable drawable(int width, int height) {
        // ShapeDrawable lets the test set the intrinsic size directly.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static FrameLayout parent(int width, int height, AspectRatioImageView child) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // This id matches the "@id/recycler" passed as parentId, so the view can find this
        // ancestor.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        parent.addView(child);
        return parent;
    }

    // Height follows the given width (inside the padding) at the drawable's ratio.
    @Test
    public void heightFromWidth() {
        // 10px of padding on each side leaves 280 px of content width; at 2:1 that gives 140 px of
        // height, plus 20 px of padding, so 160.
        assertEquals("300x160", measure(view("1", "x", "10px"), makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST)));
    }

    // Width follows the given height at the drawable's ratio.
    @Test
    public void widthFromHeight() {
        // An exact height of 100 px gives a width of 200 px; the AT_MOST 1000 width does not bind.
        assertEquals("200x100", measure(view("2"), makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(100, EXACTLY)));
    }

    // Both flags: the largest size that fits inside both limits, whichever limit binds.
    @Test
    public void bothFitInsideTheLimits() {
        // Within 300x300 the width binds, giving 300x150. Within 300x100 the height binds, giving
        // 200x100. With padding, 280x100 of content lets the height bind at 200x100, plus 20 px
        // each way, giving 220x120.
        assertEquals("300x150", measure(view("3"), makeMeasureSpec(300, AT_MOST), makeMeasureSpec(300, AT_MOST)));
        assertEquals("200x100", measure(view("3"), makeMeasureSpec(300, AT_MOST), makeMeasureSpec(100, AT_MOST)));
        assertEquals("220x120", measure(view("3", "x", "10px"), makeMeasureSpec(300, AT_MOST), makeMeasureSpec(120, AT_MOST)));
    }

    // The ancestor named by parentId caps the size by its ratios: fixed size, else measured size; ratios of 1 skip it.
    @Test
    public void ancestorLimitFromParentIdAndRatios() {
        int spec = makeMeasureSpec(1000, AT_MOST);
        AspectRatioImageView fixed = view("3", "p", "@id/recycler", "w", "0.5", "h", "0.5");
        parent(400, 300, fixed);
        // A 400x300 parent at ratios of 0.5 caps the size at 200x150, and the largest 2:1 size
        // inside that is 200x100.
        assertEquals("200x100", measure(fixed, spec, spec));
        AspectRatioImageView measured = view("3", "p", "@id/recycler", "w", "0.5");
        FrameLayout matching = parent(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, measured);
        // The matching parent has not been measured yet, so the measured size it would cap with is
        // 0. The view then fills the 1000 px spec at 2:1.
        assertEquals("1000x500", measure(measured, spec, spec));
        matching.measure(makeMeasureSpec(600, EXACTLY), makeMeasureSpec(600, EXACTLY));
        // Once the parent has measured 600x600, a width ratio of 0.5 caps the width at 300, so the
        // view is 300x150.
        assertEquals("300x150", measure(measured, spec, spec));
        AspectRatioImageView unit = view("3", "p", "@id/recycler");
        parent(400, 300, unit);
        assertEquals("1000x500", measure(unit, spec, spec));
    }

    // No mode, no drawable or no intrinsic size: the ImageView's own measurement.
    @Test
    public void fallsBackToImageViewMeasurement() {
        int spec = makeMeasureSpec(300, EXACTLY);
        // With flags 0, ImageView measures on its own: the exact width is kept, and the height is
        // the drawable's intrinsic 100.
        assertEquals("300x100", measure(view("0"), spec, makeMeasureSpec(300, AT_MOST)));
        AspectRatioImageView empty = view("3");
        empty.setImageDrawable(null);
        // With no drawable, ImageView gives the content a height of 0.
        assertEquals("300x0", measure(empty, spec, makeMeasureSpec(300, AT_MOST)));
        for (String flags : new String[] {"1", "2", "3"}) {
            AspectRatioImageView sizeless = view(flags);
            sizeless.setImageDrawable(new ColorDrawable());
            // A ColorDrawable has no intrinsic size, and ImageView then uses 1 px for it. The
            // flags string is the failure message, so the failing mode is named.
            assertEquals(flags, "300x1", measure(sizeless, spec, makeMeasureSpec(300, AT_MOST)));
        }
    }
}

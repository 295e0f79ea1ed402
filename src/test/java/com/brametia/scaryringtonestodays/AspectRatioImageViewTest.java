/*
 * Robolectric measures an AspectRatioImageView holding a 200x100 drawable, with an exact width of
 * 400 and a height of at most 150, and checks the size each flags setting gives. measure builds
 * the attributes and measureWithImage sets the drawable and measures, so every case shares that
 * space. measureInTarget adds a sized ancestor, found by id, and a width scale.
 */
package com.brametia.scaryringtonestodays;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Built but not created; it only serves as the views' context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    // A view with the given flags (none when null) and a 200x100 image, measured in a 400x150 space.
    private AspectRatioImageView measure(String flags) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (flags != null) {
            // Flag names are given as in a layout file, joined by | when both are set.
            attrs.addAttribute(R.attr.flags, flags);
        }
        return measureWithImage(new AspectRatioImageView(activity, attrs.build()));
    }

    private AspectRatioImageView measureWithImage(AspectRatioImageView view) {
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(150, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void heightFollowsWidth() {
        // The width is exactly 400, so the height is 400 * 100 / 200 = 200, above the 150 limit of
        // the height spec.
        AspectRatioImageView view = measure("heightFromWidth");
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeight() {
        // The height is capped at 150, so the width is 150 * 200 / 100 = 300.
        assertEquals(300, measure("widthFromHeight").getMeasuredWidth());
    }

    @Test
    public void bothFlagsFitTheImageInside() {
        // From the width the height would be 200, more than 150, so the height limit wins and the
        // width shrinks to 300.
        AspectRatioImageView view = measure("heightFromWidth|widthFromHeight");
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void noFlagsMeasuresAsAnImageView() {
        // Without flags the width stays 400 and the height is the drawable's own 100.
        AspectRatioImageView view = measure(null);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    // A heightFromWidth view inside a 300x300 target ancestor, with the given width scale.
    private AspectRatioImageView measureInTarget(String widthScale) {
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.recycler);
        // The target is never measured here, so its 300x300 size is given only through these
        // layout params.
        target.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, "heightFromWidth")
                .addAttribute(R.attr.layout_targetId, "@id/recycler")
                .addAttribute(R.attr.layout_widthScale, widthScale)
                .build());
        target.addView(view);
        return measureWithImage(view);
    }

    @Test
    public void scaledTargetAncestorLimitsTheBounds() {
        // The bound width is 300 * 0.5 = 150, so the height is 75.
        assertEquals(75, measureInTarget("0.5").getMeasuredHeight());
    }

    @Test
    public void targetIsSkippedWhenBothScalesAreOne() {
        // The 400 wide space is the bound, not the 300 wide target.
        assertEquals(200, measureInTarget("1").getMeasuredHeight());
    }
}

package com.brametia.scaryringtonestodays;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * What the screens ask of the theme: the toolbar theme, its text colours, and colour attributes.
 */
public class ThemeUtils {

    // The resource id an attribute of the context's theme points at, or 0 if it is not set.
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed to the end. resourceId is 0
        // when the attribute holds a literal rather than a resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Views inflated with the returned context take the given theme on top of the base
        // context's.
        return new ContextThemeWrapper(context, themeResId);
    }

    // The primary text colour of a (themed) context.
    public static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    // The active colour dimmed by the theme's disabled alpha.
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        // 0.5 is used when the theme sets no disabledAlpha. For example, alpha 255 gives
        // Math.round(127.5) = 128.
        float alpha = a.getFloat(0, 0.5f);
        // recycle returns the array to a shared pool, so it must not be read after this line.
        a.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    // The colour a theme attribute holds, directly or through a colour resource.
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // Black when the attribute is not set.
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }
}

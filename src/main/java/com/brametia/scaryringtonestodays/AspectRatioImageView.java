package com.brametia.scaryringtonestodays;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
 * ImageView which can cause its height to be set from its width or vice versa, according to the
 * intrinsic dimensions of any assigned image.
 * 
 * Also, if a target ID is set, the ancestor view having that ID limits the space available when
 * measuring this view: its width and height, multiplied by the width and height scale attributes
 * and reduced by this view's padding, are used when they are smaller than the measured space.
 * 
 * The flag attribute takes 1 to set the height from the width, 2 to set the width from the height,
 * or 1 | 2 to scale the image to the largest size that fits.
 */
public class AspectRatioImageView extends ImageView
{

  private final boolean heightFromWidth;
  private final boolean widthFromHeight;
  private final int layoutTargetId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    
    // Attribute indices: 0 flags, 1 layout height scale, 2 layout target ID, 3 layout width scale
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 1 of the flags value selects height from width; both bits set means fit the image inside
    // the bounds.
    heightFromWidth = (a.getInt(0, 0) & 1) == 1;
    widthFromHeight = (a.getInt(0, 0) & 2) == 2;
    
    layoutTargetId = a.getResourceId(2, View.NO_ID);
    // Scales default to 1, and the target ancestor is only looked at when at least one scale
    // differs from 1.
    widthRatio = a.getFloat(3, 1);
    heightRatio = a.getFloat(1, 1);
    a.recycle();
  }

/* 
 * Measures the view from the space given, limited by the target ancestor if one is set, and from
 * the intrinsic size of the drawable according to the flags.
 * @see android.widget.ImageView#onMeasure(int, int)
 */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    /* modes specified by measureSpecs are MeasureSpec.UNSPECIFIED,
     * MeasureSpec.AT_MOST, or MeasureSpec.EXACTLY. */
    @SuppressWarnings("unused")
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    @SuppressWarnings("unused")
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    
    @SuppressWarnings("unused")
    final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    @SuppressWarnings("unused")
    final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    
    final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
    final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
    
    // Bounds are the spec sizes less padding; in UNSPECIFIED mode the size may be 0, which gives a
    // zero or negative bound.
    double boundingWidth = (double)MeasureSpec.getSize(widthMeasureSpec) - (double)paddingWidth;
    double boundingHeight = (double)MeasureSpec.getSize(heightMeasureSpec) - (double)paddingHeight;
    
    // With both scales at 1 the target is skipped even when a target ID is set.
    if (layoutTargetId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
    {
      // Find the ancestor view, if it exists, whose ID is the target ID
      ViewParent parentView = this.getParent();
      // The walk stops at the first ancestor with the ID, or when the parent is no longer a View,
      // such as the view root.
      while (parentView instanceof View)
      {
        if (((View)parentView).getId() == layoutTargetId)
        {
          ViewGroup.LayoutParams params = ((View)parentView).getLayoutParams();
          if (params != null)
          {
            // Without an explicit size in its layout parameters, use the view's measured size
            int layoutParamWidth = (params.width > 0) ? params.width : ((View)parentView)
                .getMeasuredWidth();
            int layoutParamHeight = (params.height > 0) ? params.height : ((View)parentView)
                .getMeasuredHeight();
            double layoutBoundingWidth = (double)layoutParamWidth*widthRatio - (double)paddingWidth;
            double layoutBoundingHeight = (double)layoutParamHeight*heightRatio - (double)paddingHeight;
            // A limit is applied only when it is positive and smaller, so the target can shrink
            // the bounds but never enlarge them.
            if (layoutBoundingWidth > 0 && boundingWidth > layoutBoundingWidth)
              boundingWidth = layoutBoundingWidth;
            if (layoutBoundingHeight > 0 && boundingHeight > layoutBoundingHeight)
              boundingHeight = layoutBoundingHeight;
          }
          // Only the nearest matching ancestor counts, even if it has no layout parameters.
          break;
        }
        parentView = ((View)parentView).getParent();
      }
      
    }
    
    final Drawable drawable = this.getDrawable();
    
    if (drawable != null)
    {
      if (heightFromWidth && widthFromHeight)
      {
        double drawableWidth = drawable.getIntrinsicWidth();
        double drawableHeight = drawable.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1, so those fall back to default measuring.
        if (drawableWidth > 0 && drawableHeight > 0)
        {
          // We'll scale the drawable and measure to its final size.
          double boundingRatio = Math.min(
              Math.abs(boundingWidth/drawableWidth), 
              Math.abs(boundingHeight/drawableHeight)
          );
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          int finalMeasuredWidth = (int)(boundingRatio*drawableWidth + 0.5);
          int finalMeasuredHeight = (int)(boundingRatio*drawableHeight + 0.5);
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(finalMeasuredWidth + paddingWidth, MeasureSpec.EXACTLY), 
              MeasureSpec.makeMeasureSpec(finalMeasuredHeight + paddingHeight, MeasureSpec.EXACTLY)
          );
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (heightFromWidth)
      {
        double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth > 0)
        {
          double drawableHeight = drawable.getIntrinsicHeight();
          // Height follows the width bound and aspect ratio; for example, a 400 wide bound and a
          // 200x100 image give a height of 200. The width spec is passed through unchanged.
          double finalHeight = boundingWidth*drawableHeight/drawableWidth;
          super.onMeasure(
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec(
                  (int)(finalHeight + 0.5) + paddingHeight,
                  MeasureSpec.EXACTLY
            )
          );          
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (widthFromHeight)
      {
        double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableHeight > 0)
        {
          double drawableWidth = drawable.getIntrinsicWidth();
          // Width follows the height bound; for example, a 150 high bound and a 200x100 image give
          // a width of 300.
          double finalWidth = boundingHeight*drawableWidth/drawableHeight;
          super.onMeasure(
              MeasureSpec.makeMeasureSpec(
                  (int)(finalWidth + 0.5) + paddingWidth,
                  MeasureSpec.EXACTLY
                ),
                heightMeasureSpec
          );          
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else          
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }


}

package com.ralsavia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that lets you preserve the aspect ratio of the image.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of aspectRatioFlags turns this on and bit 2 turns on widthFromHeight. A value of 3
     * sets both, which picks the fit-inside-both branch in onMeasure.
     */
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        heightFromWidth =
                (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
        widthFromHeight =
                (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
        // Id of an ancestor whose size caps this view, scaled by widthRatio and heightRatio.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1. When both are 1 the ancestor search is skipped entirely, even
        // if parentId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // figure out padding
        int
            pLeft = getPaddingLeft(),
            pRight = getPaddingRight(),
            pTop = getPaddingTop(),
            pBottom = getPaddingBottom();
        int pHoriz = pLeft + pRight;
        int pVertical = pTop + pBottom;

        // figure out/"constrain" max width and height allowed
        double
                maxWidthD = MeasureSpec.getSize(widthMeasureSpec) - pHoriz,
                maxHeightD = MeasureSpec.getSize(heightMeasureSpec) - pVertical,
                limWidthD,
                limHeightD;
        // Example: widthRatio 0.5, ancestor width 400 and horizontal padding 20 give a width limit
        // of 0.5 * 400 - 20 = 180.
        if(parentId != View.NO_ID && (widthRatio != 1d || heightRatio != 1d)) {
            for(View aParent = (View) getParent(); aParent != null; aParent = (View) aParent.getParent()) {
                if(aParent.getId() == parentId) {
                    ViewGroup.LayoutParams lay = aParent.getLayoutParams();
                    if(lay != null) {
                        // MATCH_PARENT and WRAP_CONTENT are negative, so those fall back to the
                        // ancestor's measured size, which is 0 if it has not been measured yet.
                        if(lay.width > 0) {
                            limWidthD = widthRatio * lay.width - pHoriz;
                        } else {
                            limWidthD = widthRatio * aParent.getMeasuredWidth() - pHoriz;
                        }
                        if(lay.height > 0) {
                            limHeightD = heightRatio * lay.height - pVertical;
                        } else {
                            limHeightD = heightRatio * aParent.getMeasuredHeight() - pVertical;
                        }
                        // A limit only tightens the spec size and never widens it. A limit of zero
                        // or less is ignored.
                        if(limWidthD > 0 && maxWidthD > limWidthD) {
                            maxWidthD = limWidthD;
                        }
                        if(limHeightD > 0 && maxHeightD > limHeightD) {
                            maxHeightD = limHeightD;
                        }
                    }
                    // Only the nearest ancestor with a matching id is used.
                    break;
                }
            }
        }

        // calculate scaled width and height of view given size of drawable and constraints
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (heightFromWidth && widthFromHeight) {
                // the end result will be: the maximum height and width that fits entirely within the
                // constraints and preserves the aspect ratio of the drawable
                double
                        widthD = drawable.getIntrinsicWidth(),
                        heightD = drawable.getIntrinsicHeight(),
                        scaleWidth,
                        scaleHeight,
                        scale;
                // Drawables without an intrinsic size report -1 and get the default measurement.
                if (widthD > 0 && heightD > 0) {
                    scaleWidth = Math.abs(maxWidthD / widthD);
                    scaleHeight = Math.abs(maxHeightD / heightD);
                    // scale the measured size to maximum size that fits inside indicated dimensions
                    // and preserves aspect ratio
                    scale = Math.min(scaleWidth, scaleHeight);
                    // Example: drawable 200x100 and limits 300x300 give scales 1.5 and 3. The
                    // smaller scale, 1.5, gives 300x150 plus padding. Adding .5 rounds to the
                    // nearest pixel.
                    int
                        width = ((int) (widthD * scale + .5)) + pHoriz,
                        height = ((int) (heightD * scale + .5)) + pVertical;
                    // EXACTLY overrides whatever mode the parent asked for.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    );
                    return;
                }
                // fall back to default implementation
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (heightFromWidth) {
                double widthD = drawable.getIntrinsicWidth();
                if (widthD > 0) {
                    double heightD = drawable.getIntrinsicHeight();
                    // set max height constrained by measured width so we preserve aspect ratio
                    int height = (int) (maxWidthD * heightD / widthD + .5) + pVertical;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                    return;
                }
                // fall back to default implementation
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (widthFromHeight) {
                double heightD = drawable.getIntrinsicHeight();
                if (heightD > 0) {
                    double widthD = drawable.getIntrinsicWidth();
                    // set max width constrained by measured height so we preserve aspect ratio
                    int width = (int) (maxHeightD * widthD / heightD + .5) + pHoriz;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
                // fall back to default implementation
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else {
                // fall back to default implementation
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        } else {
            // fall back to default implementation
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
    }

}

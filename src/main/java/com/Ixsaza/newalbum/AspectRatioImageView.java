package com.Ixsaza.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extends the basic Android ImageView class to force it to resize relative to
 * its image's aspect ratio. Whether to adjust based on width, height or both,
 * and the optional ratios relative to an ancestor view, are read from the XML
 * attributes.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Set once in the constructor from the XML attributes. The ratios only apply when parentId is
     * not View.NO_ID.
     */
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Constructor
     * <p>
     * Carries out the initial constructor functions required by the Android
     * SDK for a View or View subclass. I.e., call the superclass constructor
     * and read in any custom (or standard) attribute values in the XML layout.
     * </p>
     * 
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Constructor
     * <p>
     * Carries out the initial constructor functions required by the Android
     * SDK for a View or View subclass. I.e., call the superclass constructor
     * and read in any custom (or standard) attribute values in the XML layout.
     * </p>
     * 
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for the
     *        view. Can be 0 to not look for defaults.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the first attribute turns on sizing from the width and bit 2 sizing from the
        // height, so a value of 3 uses both. The default of 0 leaves every drawable case to the
        // standard ImageView measurement.
        this.useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_orientation, 0) & 1) == 1;
        this.useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_orientation, 0) & 2) == 2;
        // View.NO_ID means no ancestor is named. Ratios both left at 1 also skip the ancestor
        // lookup in onMeasure.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1f);
        // Every read must come before recycle(), since the TypedArray may not be used afterwards.
        a.recycle();
    }

    /**
     * Changes the standard measurement policy so the ImageView is resized so
     * that its aspect ratio matches that of its drawable.
     * <p>
     * If a relative view ID and ratios other than 1 are set, the available
     * space is first limited to the given fractions of that ancestor's size.
     * The view is then sized from its width, its height or both, depending on
     * the orientation attribute.
     * </p>
     * 
     * @param widthMeasureSpec A 32-bit integer containing the width requested
     *        by the parent and the dimension type.
     * @param heightMeasureSpec A 32-bit integer containing the height requested
     *        by the parent and the dimension type.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthIn, widthMode, heightIn, heightMode;
        double finalWidth, finalHeight;
        double finalWidthWithWPad, finalHeightWithHPad;

        widthMode = MeasureSpec.getMode(widthMeasureSpec);
        heightMode = MeasureSpec.getMode(heightMeasureSpec);
        widthIn = MeasureSpec.getSize(widthMeasureSpec);
        heightIn = MeasureSpec.getSize(heightMeasureSpec);

        // Evaluate padding
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Evaluate the space left once the padding has been subtracted
        finalWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        finalHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // If ratios, try to get dimensions of the parent
        if (this.parentId != View.NO_ID && (this.widthRatio != 1D || this.heightRatio != 1D))
        {
            // Iterate parents until ID matches given viewid
            for (ViewParent aParent = getParent(); aParent != null; aParent = aParent.getParent())
            {
                // The walk stops at the nearest ancestor with a matching ID, even if its
                // LayoutParams are null.
                if (((View)aParent).getId() == this.parentId)
                {
                    // Get LayoutParams from parent
                    ViewGroup.LayoutParams parentParams = ((View)aParent).getLayoutParams();

                    // Retrieve LayoutParams.width & .height or actual width
                    // and height
                    if (parentParams != null)
                    {
                        // A fixed LayoutParams size (> 0) wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the measured size, which may still be 0
                        // before that ancestor has been measured.
                        double parentWidth = parentParams.width > 0 ? parentParams.width : ((View)aParent)
                                .getMeasuredWidth();
                        double parentHeight = parentParams.height > 0 ? parentParams.height : ((View)aParent)
                                .getMeasuredHeight();

                        // Example: an ancestor 1000 px wide with a ratio of 0.5 and 20 px of
                        // horizontal padding gives a limit of 480 px.
                        finalWidthWithWPad = parentWidth * this.widthRatio - hPadding;
                        finalHeightWithHPad = parentHeight * this.heightRatio - vPadding;

                        // Only ever shrink what was sent through the measure
                        // specs
                        if (finalWidthWithWPad > 0 && finalWidth > finalWidthWithWPad)
                        {
                            finalWidth = finalWidthWithWPad;
                        }

                        if (finalHeightWithHPad > 0 && finalHeight > finalHeightWithHPad)
                        {
                            finalHeight = finalHeightWithHPad;
                        }
                    }
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            // Both flags set: the drawable is scaled to fit inside the available box, keeping its
            // aspect ratio.
            if (this.useWidthRatio && this.useHeightRatio)
            {
                double iWidth = drawable.getIntrinsicWidth();
                double iHeight = drawable.getIntrinsicHeight();

                if (iWidth > 0 && iHeight > 0)
                {
                    double scaleWidth = Math.abs(finalWidth / iWidth);
                    double scaleHeight = Math.abs(finalHeight / iHeight);
                    // Example: a 400x300 box and a 200x100 image give scales of 2 and 3. The
                    // smaller one, 2, yields 400x200 before padding.
                    double scale = Math.min(scaleWidth, scaleHeight);
                    // Adding 0.5 before the int cast rounds these non-negative values to the
                    // nearest pixel. Padding is added back after rounding.
                    finalWidth = (int)(iWidth * scale + 0.5) + hPadding;
                    finalHeight = (int)(iHeight * scale + 0.5) + vPadding;
                }
                else
                {
                    // A drawable without an intrinsic size (negative or zero) gets the standard
                    // measurement instead.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
            else
            {
                if (this.useWidthRatio)
                {
                    double iWidth = drawable.getIntrinsicWidth();

                    // Check against zero so we don't divide by 0
                    if (iWidth > 0)
                    {
                        double iHeight = drawable.getIntrinsicHeight();
                        // The width spec is passed on unchanged and only the height is forced.
                        // Example: finalWidth 300 with a 600x400 image gives 200 plus the vertical
                        // padding.
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                                (int)((0.5D + finalWidth * iHeight / iWidth)) + vPadding, MeasureSpec.EXACTLY));
                        return;
                    }
                    else
                    {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        return;
                    }
                }
                else if (this.useHeightRatio)
                {
                    double iHeight = drawable.getIntrinsicHeight();

                    // Check against zero so we don't divide by 0
                    if (iHeight > 0)
                    {
                        double iWidth = drawable.getIntrinsicWidth();
                        // Mirror of the width case. Example: finalHeight 200 with a 600x400 image
                        // gives a width of 300 plus the horizontal padding.
                        super.onMeasure(MeasureSpec.makeMeasureSpec(
                                (int)(0.5D + finalHeight * iWidth / iHeight) + hPadding, MeasureSpec.EXACTLY),
                                heightMeasureSpec);
                        return;
                    }
                    else
                    {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        return;
                    }
                }
                else
                {
                    // No ratios, so use dimensions handed in as measureSpecs
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }
        else
        {
            // No image to go by, so use measureSpecs
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Only the both-flags path gets here, so both sizes are exact and include padding.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int)finalWidth, MeasureSpec.EXACTLY), MeasureSpec
                .makeMeasureSpec((int)finalHeight, MeasureSpec.EXACTLY));
    }
}

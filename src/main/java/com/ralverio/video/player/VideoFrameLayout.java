package com.ralverio.video.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout that resizes itself to match a given video aspect ratio.
 */
public final class VideoFrameLayout extends FrameLayout {

    private float aspectRatio;
    private boolean cropToAspect;
    private boolean cropAllowed;

    @SuppressWarnings("unused")
    public VideoFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isCropAllowed() {
        return cropAllowed;
    }

    /**
     * Sets the target aspect ratio and whether to crop to it, requesting a new layout on change.
     */

    public void setAspectRatio(final float aspectRatio, final boolean cropToAspect) {
        if (this.aspectRatio != aspectRatio || this.cropToAspect != cropToAspect) {
            this.cropToAspect = cropToAspect;
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A ratio of 0 means none is set, so the parent's measurement stands.
        if (aspectRatio == 0) {
            return;
        }

        // Relative offset of the wanted aspect ratio from the measured one.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        final float viewRatio = width / (float) height;
        // Example: 1600x900 measures 1.778; a wanted 4:3 gives 1.333 / 1.778 - 1 = -0.25, a 25%
        // mismatch.
        final float wantRatioOffset = aspectRatio / viewRatio - 1;
        final float diff = Math.abs(wantRatioOffset);
        // Cropping is only allowed for a moderate mismatch (10% to 90%).
        if (diff >= 0.1f && diff < 0.9f) {
            cropAllowed = true;
        } else {
            cropAllowed = false;
        }
        // Within 1% the size is kept, though cropAllowed has already been updated.
        if (diff <= 0.01f) {
            return;
        }


        // Fitting shrinks the too-large side (1600x900 becomes 1200x900); cropping grows the other
        // side (1600x1200). Outside the allowed range, cropping falls back to fitting.
        if (!this.cropToAspect || !cropAllowed) {
            if (wantRatioOffset > 0) {
                height = (int) (width / aspectRatio);
            } else {
                width = (int) (height * aspectRatio);
            }
        } else {
            if (wantRatioOffset < 0) {
                height = (int) (width / aspectRatio);
            } else {
                width = (int) (height * aspectRatio);
            }
        }
        // Measure again with exact specs so children get the new size.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}

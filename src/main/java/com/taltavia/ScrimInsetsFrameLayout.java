/*
 * Paints a foreground drawable over the edge bands taken by system window insets, drawn on top of
 * the children. Construction reads the drawable from the first attribute of the
 * ScrimInsetsFrameLayout styleable. fitSystemWindows stores the insets and schedules a redraw, and
 * draw then fills the top, bottom, left and right bands with that drawable.
 */
package com.taltavia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Automatically indents its foreground drawable for system UI elements.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable insetForeground;

    private Rect insets;
    /**
     * Reused for every band on each draw, so drawing allocates no rectangles.
     */
    private Rect scratchRect;

    private OnInsetsCallback insetsCallback;


    public interface OnInsetsCallback {

    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        scratchRect = new Rect();

        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        scratchRect = new Rect();

        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null) {
            return;
        }

        insetForeground = a.getDrawable(0);

        // The TypedArray is recycled as soon as the drawable has been read.
        a.recycle();

        // Drawing stays off until fitSystemWindows turns it on, which happens only when a drawable
        // was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The children are drawn first, so the bands cover them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetForeground != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the bands on the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scratchRect.set(0, 0, width, insets.top);
            insetForeground.setBounds(scratchRect);
            insetForeground.draw(canvas);

            // Bottom
            scratchRect.set(0, height - insets.bottom, width, height);
            insetForeground.setBounds(scratchRect);
            insetForeground.draw(canvas);

            // Left
            scratchRect.set(0, insets.top, insets.left, height - insets.bottom);
            // The side bands run only between the top and bottom bands, so the corners are painted
            // once. With height 1920, top 63 and bottom 126, they span y 63 to 1794.
            insetForeground.setBounds(scratchRect);
            insetForeground.draw(canvas);

            // Right
            scratchRect.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            insetForeground.setBounds(scratchRect);
            insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // super is not called, so the insets are not applied as padding, and returning true
        // reports them as consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (insetForeground != null) {
            // The callback lets the drawable invalidate this view, and it is removed on detach.
            insetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (insetForeground != null) {
            insetForeground.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}

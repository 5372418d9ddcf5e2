/*
 * A RelativeLayout that paints a drawable from the scrimInsetForeground attribute over the four
 * inset bands the window reports through fitSystemWindows. readAttributes loads the drawable and
 * marks the view as not drawing. fitSystemWindows stores a copy of the insets and enables drawing
 * only when a drawable exists. draw then paints top, bottom, left and right bands above the
 * children. The drawable's callback is set on attach and cleared on detach.
 */
package net.obdevia.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws a scrim drawable in the insets passed to
 * {@link #fitSystemWindows(Rect)}.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    /**
     * A single Rect serves all four bands, so draw allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    /**
     * Null before the first fitSystemWindows call, which keeps draw from painting a scrim.
     */
    private Rect insets;

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    @SuppressWarnings("UnusedDeclaration")
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Uses the attribute set declared for ScrimInsetsFrameLayout, so this layout takes the same
     * scrimInsetForeground attribute; drawing stays off until insets arrive.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs,
                                                                     R.styleable.ScrimInsetsFrameLayout,
                                                                     defStyle, 0);
        if (typedArray == null) {
            return;
        }
        scrim = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_scrimInsetForeground);
        typedArray.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // The scroll offset is added back so the bands stay on the visible edges when content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);
            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Undoes the translate by restoring to the saved count.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a copy so changes to the caller's Rect leave the bands unchanged.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // super is skipped, so the insets add no padding and children lie under the scrim;
        // returning true consumes the insets.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable invalidate this view only while the view is attached.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}

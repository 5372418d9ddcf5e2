/*
 * Grid layout manager that treats the span count set by callers as a base. Once it is attached to
 * a RecyclerView with adaptive columns enabled in ThemeUtils, it picks the count whose column
 * width comes closest to screen width divided by that base. When the view has no width yet, the
 * computation waits for the next global layout through SpanCountListener. The view is held only
 * weakly, and the reference is dropped on detach.
 */
package net.obdevia.quranmp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends android.support.v7.widget.GridLayoutManager
{
    protected WeakReference<RecyclerView> recyclerViewReference = new WeakReference<>(null);
    protected int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        recyclerViewReference = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewReference = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        // Computed counts bypass this, so they never become the base for the next computation.
        baseSpanCount = spanCount;
    }

    /**
     * Returns the base unchanged when detached, when adaptive columns are off, or when the width
     * is not known yet (after scheduling a listener). Example: screen 1080 and base 2 give an
     * ideal width of 540; on a 1600-wide view, 2 spans give 800 (difference 260), 3 give 533
     * (difference 7), and 4 give 400 (difference 140, larger than 7), so the loop stops and
     * returns 3.
     */
    protected final int computeSpanCount(int spanCount)
    {
        final RecyclerView view = recyclerViewReference.get();
        if (view == null)
            return spanCount;
        if (view.getWidth() == 0)
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(view));
        else
        {
            int recyclerWidth = view.getWidth();
            Context c = view.getContext();
            if (ThemeUtils.useAdaptiveColumns(c))
            {
                int idealWidth = ThemeUtils.getScreenWidth(c) / spanCount;
                int idealSpanCount = spanCount;
                int spanIncrement = 0;
                int closestDifference = Integer.MAX_VALUE;
                int previousDifference = Integer.MAX_VALUE;
                // Tries base through base+8 only, so the result is never fewer columns than the
                // base.
                while (spanIncrement < 9)
                {
                    int currentSpanCount = spanCount + spanIncrement;
                    int currentWidth = recyclerWidth / currentSpanCount;
                    int difference = Math.abs(currentWidth - idealWidth);
                    if (difference < closestDifference)
                    {
                        idealSpanCount = currentSpanCount;
                        closestDifference = difference;
                    }
                    else if (difference > previousDifference)
                        break;// moving away from the ideal width
                    spanIncrement++;
                    previousDifference = difference;
                }
                spanCount = idealSpanCount;
            }
        }
        return spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout()
        {
            // Removed first so it runs only once; the removal method was renamed at API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            android.support.v7.widget.GridLayoutManager layoutManager = (android.support.v7.widget.GridLayoutManager)
                    recyclerView.getLayoutManager();
            // The new count goes to whichever GridLayoutManager the view holds at this point; this
            // manager keeps its base.
            int base = baseSpanCount;
            layoutManager.setSpanCount(computeSpanCount(base));
            // If the held manager is this one, its setSpanCount override has just stored the
            // computed count as base; restoring it keeps the next computation starting from the
            // caller's value.
            baseSpanCount = base;
        }
    }
}

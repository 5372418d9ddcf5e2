/*
 * An ImageView that can resize itself while being measured so that its drawable keeps its aspect
 * ratio. Attributes read once in the constructor choose which side is derived from the other. They
 * can also name an ancestor view whose size, scaled by width and height ratios, caps the space
 * available. onMeasure first takes the available content size from the measure specs minus padding
 * and narrows it by that ancestor. It then builds exact specs from the drawable's intrinsic size
 * and hands them to ImageView's own measuring.
 */
package net.obdevia.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;
	/**
	 * Id of the ancestor whose size caps this view; NO_ID turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fractions of that ancestor's width and height; both default to 1.0, and onMeasure skips the
	 * ancestor search when both are exactly 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
    // The TypedArray is recycled once all five values are read, so every read must happen before
    // that call.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // bit 1 adjusts the height, bit 2 adjusts the width
    int adjust = a.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0);
    // An aspectAdjust of 3 sets both flags, and 0 sets neither, so onMeasure then defers entirely
    // to ImageView.
    adjustHeight = (adjust & 1) == 1;
    adjustWidth = (adjust & 2) == 2;
    parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParent, NO_ID);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
    
    a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int existingWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int existingHeightMode = MeasureSpec.getMode(heightMeasureSpec);

		int padding = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		// Available content size, e.g. a 400 px width spec with 16 px padding on each side gives
		// 368.
		double preferredWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double preferredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
		
		if (parentId != NO_ID) {
			if (widthRatio != 1.0 || heightRatio != 1.0) {
				// limit the size to a share of the given ancestor's size
				// The walk ends at the hierarchy's root, whose parent is not a View.
				ViewParent next = getParent();
				while (next instanceof View) {
					View parent = (View) next;
					if (parent.getId() == parentId) {
            ViewGroup.LayoutParams lp = parent.getLayoutParams();
            if(lp != null) {
              double w =  0, h =  0;  
              // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
              // negative, so the ancestor's last measured width is used instead, e.g. 1000 px with
              // widthRatio 0.5 and 20 px padding gives a cap of 480.
              if (lp.width > 0)
                w = lp.width;
              else 
                w = parent.getMeasuredWidth(); 
              
              w *= widthRatio;
              w -= padding;
              
              if (lp.height > 0)
                h = lp.height;
              else 
                h = parent.getMeasuredHeight(); 
              
              h *= heightRatio;
              h -= paddingV;
              
              // The cap only ever shrinks the available size, and a cap of zero or less, as from
              // an ancestor not yet measured, is ignored.
              if (w > 0 && preferredWidth > w)
                preferredWidth = w;              
              if (h > 0 && preferredHeight > h)
                preferredHeight = h;
            }            
						// The search stops at the first ancestor with the id, whether or not it
						// had layout params.
						break;
					}
					next = parent.getParent();
				}
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustHeight && adjustWidth) {
				double intrinsicW = d.getIntrinsicWidth();
				double intrinsicH = d.getIntrinsicHeight();
				// Without an intrinsic size (a ColorDrawable reports -1) there is no ratio to
				// keep, so ImageView measures normally.
				if (intrinsicW <= 0 || intrinsicH <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// fit the drawable into the available area, keeping its aspect ratio
					double scaleX = Math.abs(preferredWidth / intrinsicW);
					double scaleY = Math.abs(preferredHeight / intrinsicH);
					// An unspecified side gives no bound, so the other side's scale is used (both: 1).
					if (existingHeightMode == MeasureSpec.UNSPECIFIED)
						scaleY = existingWidthMode == MeasureSpec.UNSPECIFIED ? 1 : scaleX;
					if (existingWidthMode == MeasureSpec.UNSPECIFIED)
						scaleX = scaleY;
					
					// The smaller scale makes the image fit inside both bounds, e.g. a 200x100
					// drawable in 300x300 gives scaleX 1.5 and scaleY 3, so scale 1.5 and a
					// 300x150 image, plus padding.
					double scale = Math.min(scaleX, scaleY);
					
					double newImageWidth = (intrinsicW * scale);
					double newImageHeight = (intrinsicH * scale);
					
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					int w = (int) (newImageWidth + 0.5);
					int h = (int) (newImageHeight + 0.5);
					
					w += padding;
					h += paddingV;
					
					// Both specs become EXACTLY so ImageView takes the computed box as is.
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
			} else if (adjustHeight) {
				double baseW = d.getIntrinsicWidth();
				if (baseW <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// The height follows the width as intrinsicH * preferredWidth / intrinsicW,
					// e.g. a 200x100 drawable 368 px wide gives 184 plus vertical padding; the
					// width spec passes through unchanged.
					double h = d.getIntrinsicHeight();
					h *= preferredWidth;
					h /= baseW;
					h += 0.5;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) h + paddingV, MeasureSpec.EXACTLY));
				}
			} else if (adjustWidth) {
				double baseH = d.getIntrinsicHeight();
				if (baseH <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// Mirror of the height case: width = intrinsicW * preferredHeight /
					// intrinsicH, and the height spec passes through unchanged.
					double w = d.getIntrinsicWidth();
					w *= preferredHeight;
					w /= baseH;
					w += 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) w + padding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}

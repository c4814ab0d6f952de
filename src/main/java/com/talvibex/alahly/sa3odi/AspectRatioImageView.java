package com.talvibex.alahly.sa3odi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A custom image view that allows the control over aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, LibraryResources.StyleableIds.AspectRatioImageView, defStyle, 0);
        // Bit 1 of attribute 0 turns on width adjustment and bit 2 turns on height adjustment, so
        // a value of 3 enables both.
        adjustWidth = (a.getInt(0, 0) & 1) == 1;
        adjustHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no ratio view; the parent walk in onMeasure is skipped for it.
        ratioViewId = a.getResourceId(1, -1);
        widthRatio = a.getFloat(2, 1.0f);
        heightRatio = a.getFloat(3, 1.0f);
        a.recycle();
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	
    	int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    	int widthPaddings = getPaddingLeft() + getPaddingRight();
        int heightPaddings = getPaddingTop() + getPaddingBottom();

        double requestedWidth = widthSize - widthPaddings;
        double requestedHeight = heightSize - heightPaddings;
        
        // Check if we have an adjust ratio view
        if (ratioViewId != -1 && (widthRatio != 1.0f || heightRatio != 1.0f)) {
	        View parent = getParent() instanceof View ? (View)getParent() : null;
	        // Walks up the parent chain, up to the window's root, and stops at the first ancestor
	        // with the matching id; if none matches, the requested size stays as the spec gave it.
	        while (parent != null) {
	        	if (parent.getId() == ratioViewId) {
	        		ViewGroup.LayoutParams lp = parent.getLayoutParams();
	        		if (lp != null) {
	        			double rw, rh;
	        			// A fixed layout size wins over the measured size. For example, lp.width
	        			// 400 with widthRatio 0.5 and 20 px of padding gives rw = 180.
	        			if (lp.width > 0) {
	        				rw = lp.width * widthRatio - widthPaddings;
	        			} else {
	        				rw = parent.getMeasuredWidth() * widthRatio - widthPaddings;
	        			}
	        			if (lp.height > 0) {
	        				rh = lp.height * heightRatio - heightPaddings;
	        			} else {
	        				rh = parent.getMeasuredHeight() * heightRatio - heightPaddings;
	        			}
	        			// A limit only shrinks the requested size and never grows it; a limit of
	        			// zero or less is ignored.
	        			if (rh > 0 && requestedHeight > rh) {
	        				requestedHeight = rh;
	        			}
	        			if (rw > 0 && requestedWidth > rw) {
	        				requestedWidth = rw;
	        			}
	        		}
	        		break;
	        	}
	        	parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
	        }
        }

        Drawable d = getDrawable();
        if (d != null) {
        	if (adjustWidth && adjustHeight) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		double intrinsicHeight = d.getIntrinsicHeight();
        		// Drawables without an intrinsic size, such as colours, report -1; they, like a
        		// measure with both sides unbounded, fall back to the default measure.
        		if (intrinsicWidth > 0 && intrinsicHeight > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
        			// The smaller scale keeps the whole drawable inside both bounds; an unbounded
        			// side sets no bound. For example, 200x100 in 300x300 gives ratio 1.5 and a
        			// 300x150 content box.
        			double ratio = Math.min(
        					widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(requestedWidth / intrinsicWidth),
        					heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(requestedHeight / intrinsicHeight)
        					);
        			// Adding 0.5 before the int cast rounds to the nearest pixel instead of
        			// truncating.
        			int measuredWidth = (int)(intrinsicWidth * ratio + 0.5) + widthPaddings;
        			int measuredHeight = (int)(intrinsicHeight * ratio + 0.5) + heightPaddings;
        			super.onMeasure(
        					MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
        					MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        					);
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (adjustWidth) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		double intrinsicHeight = d.getIntrinsicHeight();
        		// An unbounded width, as in a horizontal scroll, has no size to derive from.
        		if (intrinsicWidth > 0 && widthMode != MeasureSpec.UNSPECIFIED) {
            		// The width spec is kept as given and only the height is derived. For example,
            		// 300 px wide for a 200x100 drawable gives height 150 plus padding.
            		int measuredHeight = (int)(requestedWidth * intrinsicHeight / intrinsicWidth + 0.5) + heightPaddings;
            		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else if (adjustHeight) {
        		double intrinsicWidth = d.getIntrinsicWidth();
        		double intrinsicHeight = d.getIntrinsicHeight();
        		// An unbounded height, as in a vertical scroll, has no size to derive from.
        		if (intrinsicHeight > 0 && heightMode != MeasureSpec.UNSPECIFIED) {
            		// The height spec is kept as given and only the width is derived from the
            		// drawable's aspect.
            		int measuredWidth = (int)(requestedHeight * intrinsicWidth / intrinsicHeight + 0.5) + widthPaddings;
            		super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        		} else {
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
        	} else {
        		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	}
        } else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

package com.velsaza.newalbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Extends ImageView to allow image scaling both up and down, independently or together, while
 * maintaining aspect ratio. The available size can also be limited to a multiple of the size of
 * an ancestor View (specified by an id).
 */
public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray aryAttributes =
				context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The mode attribute is a bit set: bit 1 turns on width adjustment and bit 2 turns on
		// height adjustment, so a value of 3 turns on both.
		adjustWidth = (aryAttributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 1) == 1;
		adjustHeight = (aryAttributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 2) == 2;
		// NO_ID means no ancestor is named, and onMeasure then skips the ancestor search.
		parentViewId = aryAttributes.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);
		widthRatio = aryAttributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0f);
		heightRatio = aryAttributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0f);
		aryAttributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int padding_h = getPaddingLeft() + getPaddingRight();
		int padding_v = getPaddingTop() + getPaddingBottom();
		// The spec size minus padding is the bound. An UNSPECIFIED spec, as a scrolling container
		// gives, sets no bound in its direction.
		double maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSize - padding_h;
		double maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSize - padding_v;

		// The search runs only when a ratio differs from 1.0, so with both ratios at exactly 1 a
		// set id has no effect.
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Find the ancestor with parentViewId, then limit the size to its size scaled by
			// widthRatio and heightRatio.
			ViewParent viewParent = getParent();
			View parentView = null;
			// The walk stops at the first ancestor whose id matches, or at the first parent that
			// is not a View.
			while (viewParent instanceof View) {
				parentView = (View) viewParent;
				if (parentView.getId() == parentViewId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						// If the width was explicitly set, use that. Otherwise, use its measured width.
						double tmpWidth = widthRatio * (params.width > 0 ? params.width : parentView.getMeasuredWidth()) -
								padding_h;
						double tmpHeight = heightRatio * (params.height > 0 ? params.height :
								parentView.getMeasuredHeight()) - padding_v;

						// Keeps the smaller bound and ignores a non-positive ancestor bound.
						// Example: spec width 1000 and padding 20 give 980; an 800 wide ancestor
						// with ratio 0.5 gives 0.5 * 800 - 20 = 380, which wins.
						maxWidth = (tmpWidth <= 0 || maxWidth <= tmpWidth) ? maxWidth : tmpWidth;
						maxHeight = (tmpHeight <= 0 || maxHeight <= tmpHeight) ? maxHeight : tmpHeight;
					}
					break;
				}
				viewParent = parentView.getParent();
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				// Allow upscaling of both height and width, and otherwise behave like normal
				// ImageView.
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report 0 or -1 and fall back to normal
				// measuring, as does a view with no bound in either direction.
				if (iw > 0.0 && ih > 0.0 && Math.min(maxWidth, maxHeight) < Double.POSITIVE_INFINITY) {
					// The drawable fits inside both bounds. A 100x50 drawable in a 300x400 bound
					// gives scale min(3, 8) = 3, so it becomes 300x150.
					double scale = Math.min(Math.abs(maxWidth / iw), Math.abs(maxHeight / ih));
					// Adding 0.5 rounds to the nearest pixel. Padding is added back because
					// EXACTLY sizes the whole view.
					widthSize = (int) (iw * scale + 0.5) + padding_h;
					heightSize = (int) (ih * scale + 0.5) + padding_v;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// Behave like adjustViewBounds was set for this ImageView, except allow upscaling
				// as well for the width.
				double ih = d.getIntrinsicHeight();
				double iw = d.getIntrinsicWidth();
				if (iw > 0.0 && maxWidth < Double.POSITIVE_INFINITY) {
					// The height follows the full width bound: 300 wide and a 200x100 drawable
					// give 150 plus vertical padding. The width spec passes through unchanged.
					heightSize = (int) (maxWidth * ih / iw + 0.5) + padding_v;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				// Calculate the width accordingly (the ImageView may stretch the image).
				double ih = d.getIntrinsicHeight();
				double iw = d.getIntrinsicWidth();
				if (ih > 0.0 && maxHeight < Double.POSITIVE_INFINITY) {
					// The width follows the full height bound: 300 high and a 200x100 drawable
					// give 600 plus horizontal padding.
					widthSize = (int) (maxHeight * iw / ih + 0.5) + padding_h;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Behave like normal ImageView
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Behave like normal ImageView
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

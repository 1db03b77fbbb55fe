/*
 * Sizes itself to fit its largest child and places every child that isn't GONE at the center,
 * shifted by that child's margins. onMeasure measures the children and fits their combined size
 * into the parent's constraints, and onLayout then positions them from the stored sizes. Children
 * must carry CenteredLayoutParams: checkLayoutParams rejects other params and generateLayoutParams
 * wraps them, so the casts in both passes succeed.
 */
package com.valsano.perfectplayer.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

/**
 * This widget is a simple container that centers all its children.
 */
@RemoteViews.RemoteView
public class VideoContainer extends ViewGroup {

	public VideoContainer(Context context) {
		super(context);
	}
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
		return lp instanceof CenteredLayoutParams;
	}
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new CenteredLayoutParams(p);
	}
	
	/**
	 * These start at 0 and are added to the child offsets and to the measured size.
	 */
	private int paddingLeft = 0;
	private int paddingRight = 0;
	private int paddingTop = 0;
	private int paddingBottom = 0;
	private int measuredWidth;
	private int measuredHeight;
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();
		
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				CenteredLayoutParams lp = (CenteredLayoutParams) 
						child.getLayoutParams();
				
				int childLeft = paddingLeft + lp.marginLeft;
				int childTop = paddingTop + lp.marginTop;
				
				// A positive layout width centers by that value, otherwise by the measured width.
				// For example, a 720-wide child in a 1080-wide container starts at 180 plus
				// marginLeft. A child larger than the container gets a negative offset and
				// overflows equally on both sides.
				if (lp.width > 0) {
					childLeft = childLeft + (int) ((measuredWidth - lp.width) / 2.0);
				} else {
					childLeft = childLeft + (int) ((measuredWidth - child.getMeasuredWidth()) / 2.0);
				}
				
				if (lp.height > 0) {
					childTop = childTop + (int) ((measuredHeight - lp.height) / 2.0);
				} else {
					childTop = childTop + (int) ((measuredHeight - child.getMeasuredHeight()) / 2.0);
				}

				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), 
						childTop + child.getMeasuredHeight());
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getChildCount();
		
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		
		int maxWidth = 0;
		int maxHeight = 0;
		
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				CenteredLayoutParams lp = (CenteredLayoutParams) 
						child.getLayoutParams();
				
				int childRight = lp.marginLeft + child.getMeasuredWidth();
				int childBottom = lp.marginTop + child.getMeasuredHeight();
				
				maxWidth = Math.max(maxWidth, childRight);
				maxHeight = Math.max(maxHeight, childBottom);
			}
		}
		
		maxWidth = paddingLeft + paddingRight + maxWidth;
        maxHeight = paddingTop + paddingBottom + maxHeight;
        // Both sides respect the suggested minimum, and resolveSize then fits the result into the
        // parent's measure spec.
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        setMeasuredDimension(resolveSize(
        		Math.max(maxWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
	}
	
	public static class CenteredLayoutParams extends ViewGroup.LayoutParams {
		public int marginLeft;
		public int marginTop;
		
		/**
		 * Only width and height are copied from the source; both margins start at 0.
		 */
		public CenteredLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
}

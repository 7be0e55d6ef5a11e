// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib), written for this project: a layout that
// holds a behind view (the menu) and an above view (the content). When the menu shows, the behind view
// fills the width less the behind offset and the content moves right by that much; when it is closed the
// content fills the layout and the behind view is gone.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Opens only through toggle and takes no swipe, unlike the real SlidingMenu.
 */
public class SlidingMenu extends FrameLayout {

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindOffset;
	private boolean mMenuShowing;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.GONE);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The menu's view. */
	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	/** The content's view. */
	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	/** How many pixels of the content stay visible at the right edge while the menu shows. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	/** Opens the menu when it is closed, else closes it. */
	public void toggle() {
		// Switches at once with no slide animation; the real toggle animates.
		mMenuShowing = !mMenuShowing;
		mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
		requestLayout();
	}

	private int menuWidth() {
		return Math.max(0, getMeasuredWidth() - mBehindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;
		mBehind.layout(0, 0, menuWidth(), height);
		int shift = mMenuShowing ? menuWidth() : 0;
		mAbove.layout(shift, 0, shift + width, height);
	}
}

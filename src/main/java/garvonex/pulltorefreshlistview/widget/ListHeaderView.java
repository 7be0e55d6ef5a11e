package garvonex.pulltorefreshlistview.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import garvonex.pulltorefreshlistview.R;

/**
 * Header of a RefreshableListView: hidden by a negative top padding at rest, shows the pull, release
 * and loading states while the list is pulled down.
 */
public class ListHeaderView extends LinearLayout {

	public static final int STATE_PULL = 0;
	public static final int STATE_RELEASE = 1;
	public static final int STATE_LOADING = 2;
	/**
	 * -1 matches no state, so the first setState(STATE_PULL) in the constructor is not skipped and
	 * it sets the text and views.
	 */
	private int mState = -1;
	/** Height of the inflated content, measured once. */
	private int mHeight;
	private TextView mText;
	private ImageView mIcon;
	private ProgressBar mLoading;
	private Animation mRotateUp;
	private Animation mRotateDown;

	public ListHeaderView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this);
		mText = (TextView) findViewById(R.id.refresh_text);
		mIcon = (ImageView) findViewById(R.id.refresh_icon);
		mLoading = (ProgressBar) findViewById(R.id.refresh_loading);
		mRotateUp = AnimationUtils.loadAnimation(context, R.anim.rotate_up);
		mRotateDown = AnimationUtils.loadAnimation(context, R.anim.rotate_down);
		setState(STATE_PULL);
		// A MeasureSpec of 0 is UNSPECIFIED, which gives the content's natural height before any
		// layout.
		measure(0, 0);
		mHeight = getMeasuredHeight();
		setVisibleHeight(0);
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		if (state == mState) {
			return;
		}
		mIcon.clearAnimation();
		mIcon.setVisibility(state == STATE_LOADING ? View.GONE : View.VISIBLE);
		mLoading.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		if (state == STATE_PULL) {
			mText.setText(R.string.refresh_pull_down);
			// The arrow turns back down only when coming from release.
			if (mState == STATE_RELEASE) {
				mIcon.startAnimation(mRotateDown);
			}
		} else if (state == STATE_RELEASE) {
			mText.setText(R.string.refresh_release);
			mIcon.startAnimation(mRotateUp);
		} else {
			mText.setText(R.string.loading);
			// Loading shows the whole header, however far the pull reached.
			setVisibleHeight(mHeight);
		}
		mState = state;
	}

	/** Shows the bottom h pixels of the header (0 hides it). */
	public void setVisibleHeight(int h) {
		// Top padding is h - mHeight. With mHeight 120: h 0 gives -120 (hidden), h 120 gives 0
		// (fully shown), and h 200 gives 80 (extra space above the content).
		setPadding(getPaddingLeft(), h - mHeight, getPaddingRight(), getPaddingBottom());
	}

	public int getVisibleHeight() {
		// The inverse of setVisibleHeight.
		return getPaddingTop() + mHeight;
	}

	/** Hides the header after delay ms and resets its text and arrow. */
	public void close(int delay) {
		Runnable reset = new Runnable() {

			@Override
			public void run() {
				setState(STATE_PULL);
				// setState returns early when already in STATE_PULL, so the arrow animation is
				// also cleared here.
				mIcon.clearAnimation();
				setVisibleHeight(0);
			}
		};
		// A delay of zero or less resets at once, on the calling thread.
		if (delay > 0) {
			postDelayed(reset, delay);
		} else {
			reset.run();
		}
	}
}

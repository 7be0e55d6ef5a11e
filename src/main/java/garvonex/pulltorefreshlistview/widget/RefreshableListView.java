package garvonex.pulltorefreshlistview.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * ListView with a pull-down header: pulled past the threshold and released, it shows loading and
 * runs the OnUpdateTask (updateBackground off the main thread, then updateUI on it). The owner
 * hides the header again with ListHeaderView.close.
 */
public class RefreshableListView extends ListView {

	public interface OnUpdateTask {
		void onUpdateStart();
		void updateBackground();
		void updateUI();
	}

	protected ListHeaderView mHeader;
	private OnUpdateTask mOnUpdateTask;
	/** Y where the current pull started, -1 when none. */
	private float mStartY = -1;
	private int mThreshold;

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeader = new ListHeaderView(context);
		// The header is not selectable.
		addHeaderView(mHeader, null, false);
		// 60 dp in pixels; at density 2.0 that is 120 px of visible header.
		mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
	}

	public void setOnUpdateTask(OnUpdateTask task) {
		mOnUpdateTask = task;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Recorded here as well, because onTouchEvent may never see ACTION_DOWN when a child
			// takes the touch.
			mStartY = ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While loading, touches go to the list unchanged and no new pull starts.
		if (mHeader.getState() == ListHeaderView.STATE_LOADING) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a drag that starts with the list at its top pulls the header.
			if (getFirstVisiblePosition() != 0) {
				mStartY = -1;
				break;
			}
			// For a drag that reaches the top partway through, the pull starts from here.
			if (mStartY < 0) {
				mStartY = ev.getY();
			}
			// Half the finger travel: a 240 px drag shows 120 px of header.
			int h = (int) (ev.getY() - mStartY) / 2;
			if (h > 0) {
				mHeader.setVisibleHeight(h);
				mHeader.setState(h >= mThreshold ? ListHeaderView.STATE_RELEASE : ListHeaderView.STATE_PULL);
				// Consuming the move keeps the list from scrolling while the header is pulled.
				return true;
			}
			// Moving back up past the start point hides the header.
			mHeader.setVisibleHeight(0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			if (mHeader.getVisibleHeight() > 0) {
				// The list saw no moves of this pull: cancel it rather than let it take a tap.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				if (mHeader.getState() == ListHeaderView.STATE_RELEASE) {
					// The header stays in loading until the owner calls close.
					update();
				} else {
					mHeader.close(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void update() {
		mHeader.setState(ListHeaderView.STATE_LOADING);
		// Runs on the main thread before the background step; setOnUpdateTask must have been
		// called before a pull can be released.
		mOnUpdateTask.onUpdateStart();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				mOnUpdateTask.updateBackground();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mOnUpdateTask.updateUI();
			}
		}.execute();
	}
}

package garvonex.pulltorefreshlistview.widget.extend;

import android.content.Context;
import android.util.AttributeSet;

import garvonex.pulltorefreshlistview.widget.ListHeaderView;
import garvonex.pulltorefreshlistview.widget.RefreshableListView;

/**
 * RefreshableListView for layouts, giving its owner the header to close after a refresh.
 */
public class PullToRefreshListView extends RefreshableListView {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * After updateUI the owner calls close on this header; until then it stays in loading.
	 */
	public ListHeaderView getListHeaderView() {
		return mHeader;
	}
}

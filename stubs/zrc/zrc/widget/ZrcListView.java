// Stand-in for the zrc.widget pull-to-refresh list (see README), a ListView. refresh(), or a pull
// down of more than a fifth of its height from the top, shows the header and starts the refresh
// listener, until setRefreshSuccess or setRefreshFail ends that state. startLoadMore() switches
// load-more on; the load-more listener then starts whenever the list shows its last row, until
// setLoadMoreSuccess ends that load or stopLoadMore switches load-more off. Positions given to the
// item click listener and to setSelection are those of the adapter.
package zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ZrcListView extends ListView {

	public interface OnStartListener {
		void onStart();
	}

	public interface OnItemClickListener {
		void onItemClick(ZrcListView parent, View view, int position, long id);
	}

	private final FrameLayout headerRow, footerRow;
	private SimpleHeader header;
	private SimpleFooter footer;
	private OnStartListener refreshListener, loadMoreListener;
	private boolean refreshing, loadMoreOn, loadingMore;
	private int topInAnim, bottomInAnim;
	private int lastFirstVisible;
	private float downY = -1;

	public ZrcListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerRow = new FrameLayout(context);
		footerRow = new FrameLayout(context);
		addHeaderView(headerRow, null, false);
		addFooterView(footerRow, null, false);
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
				lastFirstVisible = firstVisible;
				if (loadMoreOn && !loadingMore && loadMoreListener != null && getAdapter() != null
						&& totalCount > getHeaderViewsCount() + getFooterViewsCount()
						&& firstVisible + visibleCount >= totalCount) {
					loadingMore = true;
					showRow(footer, true);
					post(new Runnable() {
						@Override
						public void run() {
							loadMoreListener.onStart();
						}
					});
				}
			}
		});
	}

	public void setHeadable(SimpleHeader header) {
		this.header = header;
		headerRow.removeAllViews();
		headerRow.addView(header);
	}

	public void setFootable(SimpleFooter footer) {
		this.footer = footer;
		footerRow.removeAllViews();
		footerRow.addView(footer);
	}

	public void setItemAnimForTopIn(int animRes) {
		topInAnim = animRes;
	}

	/**
	 * This stub only stores the bottom-in animation and never plays it, unlike zrc, which plays it
	 * on each row that scrolls in at the bottom.
	 */
	public void setItemAnimForBottomIn(int animRes) {
		bottomInAnim = animRes;
	}

	public void setOnRefreshStartListener(OnStartListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadMoreStartListener(OnStartListener listener) {
		loadMoreListener = listener;
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(ZrcListView.this, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position + getHeaderViewsCount());
	}

	public void refresh() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		if (header != null) {
			header.setText("正在刷新...");
		}
		showRow(header, true);
		super.setSelection(0);
		if (refreshListener != null) {
			refreshListener.onStart();
		}
	}

	public void setRefreshSuccess(String msg) {
		endRefresh(msg);
	}

	public void setRefreshFail(String msg) {
		endRefresh(msg);
	}

	private void endRefresh(String msg) {
		if (!refreshing) {
			return;
		}
		refreshing = false;
		if (header != null) {
			header.setText(msg);
		}
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!refreshing) {
					showRow(header, false);
				}
			}
		}, 800);
	}

	public void startLoadMore() {
		loadMoreOn = true;
	}

	public void setLoadMoreSuccess() {
		loadingMore = false;
		showRow(footer, false);
		requestLayout();
	}

	public void stopLoadMore() {
		loadMoreOn = false;
		loadingMore = false;
		showRow(footer, false);
	}

	private void showRow(View row, boolean show) {
		if (row != null) {
			row.setVisibility(show ? VISIBLE : GONE);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter != null && topInAnim != 0) {
			// The top-in animation runs once, on the whole list, when an adapter is set, whereas
			// zrc plays it on each row that scrolls in at the top.
			startAnimation(AnimationUtils.loadAnimation(getContext(), topInAnim));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastFirstVisible == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && ev.getY() - downY > getHeight() / 5f) {
				refresh();
			}
			downY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}

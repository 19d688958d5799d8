// Stand-in for the wearable library's WearableListView: a vertical list of all the adapter's rows; a tapped row is centred and reported as clicked.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WearableListView extends LinearLayout {
	public static final int SCROLL_STATE_IDLE = 0;

	private Adapter mAdapter;
	private ClickListener mClickListener;
	private final List<OnScrollListener> mScrollListeners = new ArrayList<>();
	private final List<ViewHolder> mHolders = new ArrayList<>();
	private int mCentralPosition;

	public WearableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		adapter.mListView = this;
		removeAllViews();
		mHolders.clear();
		// Every row is created, bound and added at once, unlike the library's list, which as a
		// RecyclerView creates views only for rows on screen and reuses them.
		for (int i = 0; i < adapter.getItemCount(); i++) {
			final ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
			holder.mPosition = i;
			holder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					smoothScrollToPosition(holder.mPosition);
					if (mClickListener != null)
						mClickListener.onClick(holder);
				}
			});
			mHolders.add(holder);
			addView(holder.itemView);
			adapter.onBindViewHolder(holder, i);
		}
		centre(0);
	}

	public Adapter getAdapter() {
		return mAdapter;
	}

	public void setClickListener(ClickListener listener) {
		mClickListener = listener;
	}

	public void addOnScrollListener(OnScrollListener listener) {
		mScrollListeners.add(listener);
	}

	/** All rows are always laid out. */
	public void setHasFixedSize(boolean fixedSize) {
	}

	/** There is no fling to tune. */
	public void setGreedyTouchMode(boolean greedy) {
	}

	public void scrollToPosition(int position) {
		if (position == mCentralPosition || position < 0 || position >= mHolders.size())
			return;
		centre(position);
		for (OnScrollListener listener : mScrollListeners)
			listener.onCentralPositionChanged(position);
	}

	/** Ends after the current message, as a scroll that then comes to rest. */
	public void smoothScrollToPosition(final int position) {
		post(new Runnable() {
			@Override
			public void run() {
				scrollToPosition(position);
				for (OnScrollListener listener : mScrollListeners)
					listener.onScrollStateChanged(SCROLL_STATE_IDLE);
			}
		});
	}

	private void centre(int position) {
		mCentralPosition = position;
		for (ViewHolder holder : mHolders) {
			if (!(holder.itemView instanceof Item))
				continue;
			Item item = (Item) holder.itemView;
			boolean central = holder.mPosition == position;
			item.setScalingAnimatorValue(central ? item.getProximityMaxValue() : item.getProximityMinValue());
			if (central)
				item.onScaleUpStart();
			else
				item.onScaleDownStart();
		}
	}

	public abstract static class Adapter {
		WearableListView mListView;

		public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(ViewHolder holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		/**
		 * Rebinds the row at once, and a position out of range throws; the library's RecyclerView
		 * adapter instead schedules the rebind for the next layout.
		 */
		public final void notifyItemChanged(int position) {
			if (mListView != null)
				onBindViewHolder(mListView.mHolders.get(position), position);
		}
	}

	public static class ViewHolder {
		public final View itemView;
		int mPosition = -1;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public int getPosition() {
			return mPosition;
		}
	}

	public interface ClickListener {
		void onClick(ViewHolder viewHolder);

		void onTopEmptyRegionClick();
	}

	public interface OnScrollListener {
		void onScroll(int scroll);

		void onAbsoluteScrollChange(int scroll);

		void onCentralPositionChanged(int centralPosition);

		void onScrollStateChanged(int scrollState);
	}

	/** A row that grows as it nears the centre. */
	public interface Item {
		float getProximityMinValue();

		float getProximityMaxValue();

		float getCurrentProximityValue();

		void setScalingAnimatorValue(float value);

		void onScaleUpStart();

		void onScaleDownStart();
	}
}

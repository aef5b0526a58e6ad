/*
 * Keeps the current section's header pinned at the top of the list while it scrolls. It does this
 * by moving the first child of the adapter's section header view into a caller-supplied
 * FrameLayout, sectionHeaderContent, and shifting that layout up as the next section's header row
 * reaches the top. The list registers itself as its own scroll listener, and onScroll does the
 * work: it finds the section of the first visible row, swaps the pinned content when the section
 * changes, and sizes it through ensurePinnedHeaderLayout. oldChild, oldsection and mCurrentHeader
 * record the moved view, its section and the container it came from, so that view can be handed
 * back before another is moved in. The nested OnItemClickListener turns flat click positions into
 * a section plus a position inside it.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.hp.eos.view.draglist.DragSortListView;

public class PinnedHeaderListView extends DragSortListView implements
		AbsListView.OnScrollListener {

	/**
	 * External listener given through setOnScrollListener; the list stays registered with the
	 * superclass itself and forwards each scroll callback here first.
	 */
	private OnScrollListener mOnScrollListener;

	/**
	 * Container the adapter returned for the pinned section; its first child is lifted out into
	 * sectionHeaderContent, so it is usually empty while pinned.
	 */
	private FrameLayout mCurrentHeader;

	/**
	 * View type pinned on the last pinned pass; a matching type lets mCurrentHeader be offered
	 * back to the adapter as convertView.
	 */
	private int mCurrentHeaderViewType = 0;

	private PinnedSectionedHeaderAdapter mAdapter;

	/**
	 * Push offset from the last pinned pass; 0 when the pinned content sits at the top, negative
	 * while the next header pushes it up.
	 */
	private float mHeaderOffset;

	private boolean mShouldPin = true;

	/**
	 * Section last laid out by getSectionHeaderView; a different section forces a new measure and
	 * layout.
	 */
	private int mCurrentSection = 0;

	private int mWidthMode;

	private int mHeightMode;

	/**
	 * Content view currently moved from mCurrentHeader into sectionHeaderContent; it goes back to
	 * mCurrentHeader before another section's content is moved in.
	 */
	public View oldChild = null;

	/**
	 * Section whose content is pinned; -1 until the first pinned pass.
	 */
	public int oldsection = -1;

	/**
	 * Set by the caller through setSectionHeaderContent; the pinned pass uses it without a null
	 * check, so it must be set before the list scrolls with pinning on.
	 */
	private FrameLayout sectionHeaderContent;

	public PinnedHeaderListView(Context context) {
		super(context);
		// Registers through super because the overridden setOnScrollListener only stores an
		// external listener, and onScroll would then never be called.
		super.setOnScrollListener(this);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(this);
	}

	/**
	 * Rebuilds the pinned content for oldsection. It hands oldChild back to mCurrentHeader and
	 * asks the adapter again, passing mCurrentHeader as convertView when the view type is
	 * unchanged. It then moves the first child of the result into sectionHeaderContent. It does
	 * nothing while no header is pinned, and it needs mAdapter and sectionHeaderContent to be set.
	 */
	public void restroeHeaderSection() {
		if (mCurrentHeader != null) {
			if (oldChild != null) {
				sectionHeaderContent.removeAllViews();
				mCurrentHeader.removeAllViews();
				mCurrentHeader.addView(oldChild);
			}
			int headerViewType = mAdapter.getSectionHeaderViewType(oldsection);
			final boolean reusable = mCurrentHeaderViewType == headerViewType;
			final View convertView = reusable ? mCurrentHeader : null;
			mCurrentHeader = (FrameLayout) getSectionHeaderView(oldsection,
					convertView);
			if (mCurrentHeader.getChildCount() > 0) {
				oldChild = mCurrentHeader.getChildAt(0);
				mCurrentHeader.removeAllViews();
				sectionHeaderContent.removeAllViews();
				sectionHeaderContent.addView(oldChild);
			}

		}
	}
	/**
	 * Shorthand method to set {@link PinnedHeaderListView#mShouldPin} param
	 */
	public void setPinHeaders(boolean shouldPin) {
		mShouldPin = shouldPin;
	}

	/**
	 * Shorthand method to set {@link PinnedHeaderListView#mAdapter} param and
	 * clear {@link PinnedHeaderListView#mCurrentHeader} if set new adapter
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// Drops content pinned for the previous adapter so the next scroll starts with nothing
		// pinned.
		if (this.sectionHeaderContent != null) {
			this.sectionHeaderContent.removeAllViews();
		}
		mCurrentHeader = null;
		// Throws ClassCastException for an adapter that does not implement
		// PinnedSectionedHeaderAdapter.
		mAdapter = (PinnedSectionedHeaderAdapter) adapter;
		super.setAdapter(adapter);
	}

	/**
	 * Delegate onScroll event to external OnScrollListener, if one is set
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// delegate to inner custom listener, if exists
		// PinnedHeaderListView 的代理事件
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
		// header bar is a View pinned to the top of list that briefly displays
		// section name while scrolling.

		if (mAdapter == null || mAdapter.getCount() == 0 || !mShouldPin
				|| (firstVisibleItem < getHeaderViewsCount())) {
			// Pinning is off, the adapter is empty, or a list header view is still at the top, so
			// nothing is pinned and the offset goes back to 0.
			mCurrentHeader = null;
			if (sectionHeaderContent != null) {
				sectionHeaderContent.removeAllViews();
			}
			mHeaderOffset = 0f;
			for (int i = firstVisibleItem; i < firstVisibleItem
					+ visibleItemCount; i++) {
				View child = getChildAt(i);

				if (child != null) {
					child.setVisibility(View.VISIBLE);
				}

			}

		} else {

			// Skips the list's own header views to get an adapter position; with 2 header views,
			// first visible item 5 becomes adapter position 3.
			firstVisibleItem = firstVisibleItem - getHeaderViewsCount();

			final int section = mAdapter.getSectionForPosition(firstVisibleItem);

			final int viewType = mAdapter.getSectionHeaderViewType(section);
			// 上一下页面元素不相等时，替换的需要先删除改headerView.并重置新的headerView
			if (oldsection != section) {
				// The old content goes back to its own container first. The explicit removeView is
				// needed because addView throws IllegalStateException for a view that still has a
				// parent.
				if (mCurrentHeader != null && oldChild != null) {
					sectionHeaderContent.removeAllViews();
					mCurrentHeader.removeAllViews();
					if (null != oldChild.getParent()) {
						((ViewGroup) oldChild.getParent()).removeView(oldChild);
					}
					mCurrentHeader.addView(oldChild);
				}

				// convertView is null here, so getSectionHeaderView always measures and lays out
				// the returned container.
				mCurrentHeader = (FrameLayout) getSectionHeaderView(section,
						null);
				oldsection = section;
				if (mCurrentHeader != null && mCurrentHeader.getChildCount() > 0) {
					oldChild = mCurrentHeader.getChildAt(0);
					mCurrentHeader.removeAllViews();
					// Resets the top edge to 0 so a push offset left from an earlier pass does not
					// carry over to the new section.
					sectionHeaderContent.setTop(0);
					sectionHeaderContent.setBottom(sectionHeaderContent
							.getHeight());
					sectionHeaderContent.addView(oldChild);
				}

			} else {
				// Same section as before; a container is fetched only if the pinned one was
				// cleared, for example by setAdapter. Since mCurrentHeader is null here,
				// convertView is null whichever type matches.
				if (mCurrentHeader == null) {
					final boolean reusable = mCurrentHeaderViewType == viewType;
					final View convertView = reusable ? mCurrentHeader : null;
					mCurrentHeader = (FrameLayout) getSectionHeaderView(
							section, convertView);
					if (mCurrentHeader != null
							&& mCurrentHeader.getChildCount() > 0) {
						oldChild = mCurrentHeader.getChildAt(0);
						mCurrentHeader.removeAllViews();
						sectionHeaderContent.addView(oldChild);
					}
				}
				sectionHeaderContent.setTop(0);
				sectionHeaderContent.setBottom(sectionHeaderContent.getHeight());
			}

			// 确保pinnedHeader的大小和位置
			ensurePinnedHeaderLayout(mCurrentHeader);

			// 保存当前type
			mCurrentHeaderViewType = viewType;

			// Scans visible rows for section header rows; a header row closer to the top than the
			// pinned height pushes the pinned content up by the overlap.
			mHeaderOffset = 0.0f;
			for (int i = firstVisibleItem; i < firstVisibleItem
					+ visibleItemCount; i++) {
				if (mAdapter.isSectionHeader(i)) {
					View header = getChildAt(i - firstVisibleItem);
					// 获取当页面元素的top,如果列表位置刚好top到顶的,或已经超过，不再改变位置，反之。
					final float headerTop = header.getTop();
					final float pinnedHeaderHeight = mCurrentHeader
							.getMeasuredHeight();

					header.setVisibility(VISIBLE);
					ensurePinnedHeaderLayout(sectionHeaderContent);
					// Example: headerTop 30 and header height 50 give an offset of -20, so the
					// pinned content's top edge moves 20 px above the list top. The check compares
					// against mCurrentHeader's measured height.
					if (pinnedHeaderHeight >= headerTop && headerTop > 0) {
						mHeaderOffset = headerTop - header.getHeight();
						sectionHeaderContent.setTop((int) mHeaderOffset);
						sectionHeaderContent.setBottom((int) mHeaderOffset
								+ sectionHeaderContent.getHeight());
					} else if (headerTop <= 0) {
						// A header row at or above the top puts the pinned content back at the
						// top.
						sectionHeaderContent.setTop(0);
						sectionHeaderContent.setBottom(mCurrentHeader
								.getHeight());
						header.setVisibility(VISIBLE);
					}
				}
			}
			// 刷新
			invalidate(); // 强制刷新 调用onDraw
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// delegate to external OnScrollListener, if one is set
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public FrameLayout getSectionHeaderContent() {
		return sectionHeaderContent;
	}

	public void setSectionHeaderContent(FrameLayout sectionHeaderContent) {
		this.sectionHeaderContent = sectionHeaderContent;
	}

	/**
	 * Gets sectionTitle View for Section, if it's necessary update section
	 * title text and layout
	 */
	private View getSectionHeaderView(int section, View convertView) {
		// Lays out again when the section differs from the last laid-out one or no view was
		// offered for reuse; reusing a container for the same section skips the measure pass.
		boolean shouldLayout = section != mCurrentSection
				|| convertView == null;

		View view = mAdapter.getSectionHeaderView(section, convertView,
				PinnedHeaderListView.this);
		if (shouldLayout) {
			// a new section, thus a new header. We should lay it out again
			ensurePinnedHeaderLayout(view);
			mCurrentSection = section;
		}
		return view;
	}

	/**
	 * Properly measures and layouts top sectionTitle. This is called by
	 * getSectionHeaderView(int, View) if a new view was created and while
	 * scrolling. Forces measure and layout pass for header view.
	 */
	private void ensurePinnedHeaderLayout(View header) {
		if (header == null) {
			return;
		}
		// sectionHeaderContent is measured on every call, whatever isLayoutRequested says; other
		// views are measured only when they requested layout.
		if (header.isLayoutRequested() || sectionHeaderContent == header) {
			// Width follows the list's measured width and last width mode; before the first
			// onMeasure both are 0.
			int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(),
					mWidthMode);

			ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
			int heightSpec;
			// A fixed positive height in the layout params is measured EXACTLY; MATCH_PARENT,
			// WRAP_CONTENT or 0 are measured UNSPECIFIED, so the view takes its content height.
			if (layoutParams != null && layoutParams.height > 0) {
				heightSpec = MeasureSpec.makeMeasureSpec(layoutParams.height,
						MeasureSpec.EXACTLY);
			} else {
				heightSpec = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);
			}
			header.measure(widthSpec, heightSpec);
			// Placed at the origin; onScroll then moves the top edge for the push effect.
			header.layout(0, 0, header.getMeasuredWidth(),
					header.getMeasuredHeight());
		}
	}
	/**
	 * Set custom OnScrollListener
	 */
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Kept so headers can be measured later, outside a layout pass, with the same width mode.
		mWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		mHeightMode = MeasureSpec.getMode(heightMeasureSpec);
	}

	/**
	 * Contract the adapter passed to setAdapter must meet; positions exclude the list's header
	 * views.
	 */
	public static interface PinnedSectionedHeaderAdapter {
		int getCount();

		int getSectionHeaderViewType(int section);

		View getSectionHeaderView(int section, View convertView, ViewGroup parent);

		int getSectionForPosition(int position);

		boolean isSectionHeader(int position);

		public int getOptionContentWidth(int section, int postion);
		public View getOptionContentView(int section, int position, View convertView);
	}

	/**
	 * Accepts the sectioned OnItemClickListener below, which is also an
	 * AdapterView.OnItemClickListener.
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		super.setOnItemClickListener(listener);
	}

	/**
	 * A subclass of AdapterView.OnItemClickListener that distinguishes section
	 * header clicks from regular item clicks. A click is reported as a
	 * section click when the position in section is -1.
	 */
	public static abstract class OnItemClickListener implements
			AdapterView.OnItemClickListener {
		public abstract void onItemClick(AdapterView<?> adapterView, View view,
				int section, int position, long id);

		public abstract void onSectionClick(AdapterView<?> adapterView,
				View view, int section, long id);

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			SectionedBaseAdapter adapter = null;
			// The list wraps its adapter in a HeaderViewListAdapter when header or footer views
			// are present. In that case the inner adapter is unwrapped and the position shifted
			// past the header views; the check is on the exact class. Either way the adapter must
			// be a SectionedBaseAdapter or the cast throws.
			if (adapterView.getAdapter().getClass()
					.equals(HeaderViewListAdapter.class)) {
				HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter) adapterView
						.getAdapter();
				adapter = (SectionedBaseAdapter) wrapperAdapter
						.getWrappedAdapter();
				position = position - wrapperAdapter.getHeadersCount();
			} else {
				adapter = (SectionedBaseAdapter) adapterView.getAdapter();
			}
			final int section = adapter.getSectionForPosition(position);
			final int pos = adapter.getPositionInSectionForPosition(position);
			// -1 from getPositionInSectionForPosition marks the section's own header row.
			if (pos == -1) {
				onSectionClick(adapterView, view, section, id);
			} else {

				onItemClick(adapterView, view, section, pos, id);
			}
		}
	}
}

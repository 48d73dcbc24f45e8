package hk.edu.lorsatix.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.edu.lorsatix.R;

/**
 * A scrollable strip of tabs over a ViewPager. The tab titles come from the adapter's
 * getPageTitle; a tap on a tab selects its page, and the indicator under the tabs follows the
 * pager as it scrolls. Without a background from the layout the strip takes the theme's
 * colorPrimary, under white tab titles.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private static final int TAB_PADDING_DIPS = 16;
	private static final int TAB_TEXT_SIZE_SP = 14;
	private static final int TITLE_OFFSET_DIPS = 24;
	private static final int INDICATOR_THICKNESS_DIPS = 3;

	private final TabStrip tabStrip;
	private final int titleOffset;
	private ViewPager viewPager;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Colours of the indicator, used in turn by page position.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setIndicatorColors(colors);
	}

	/**
	 * Builds one tab for each page of the pager's adapter and follows the pager from then on.
	 */
	public void setViewPager(ViewPager viewPager) {
		tabStrip.removeAllViews();
		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(new InternalViewPagerListener());
			populateTabStrip();
		}
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (TAB_PADDING_DIPS * density);
		ColorStateList textColors = new ColorStateList(
				new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
				new int[]{Color.WHITE, 0xB3FFFFFF});
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setAllCaps(true);
			tab.setTextColor(textColors);
			tab.setPadding(padding, padding, padding, padding);
			tab.setText(adapter.getPageTitle(i));
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			tabStrip.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		tabStrip.onViewPagerPageChanged(viewPager.getCurrentItem(), 0f);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The tabs have no positions before the first layout, so the strip scrolls to the current
		// page here.
		if (changed && viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;
			if (tabIndex > 0 || positionOffset > 0) {
				targetScrollX -= titleOffset;
			}
			scrollTo(targetScrollX, 0);
		}
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (position >= tabStrip.getChildCount()) {
				return;
			}
			tabStrip.onViewPagerPageChanged(position, positionOffset);
			View selectedTitle = tabStrip.getChildAt(position);
			scrollToTab(position, selectedTitle != null ? (int) (positionOffset * selectedTitle.getWidth()) : 0);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
		}

		@Override
		public void onPageSelected(int position) {
			// While the pager is dragged or settling, onPageScrolled moves the indicator.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
			tabStrip.setSelectedTab(position);
		}
	}

	/**
	 * The row of tabs. It draws the indicator under the selected tab, moved part of the way to
	 * the next tab by the pager's scroll offset.
	 */
	private static class TabStrip extends LinearLayout {
		private final Paint indicatorPaint = new Paint();
		private final int indicatorThickness;
		private int[] indicatorColors = {Color.WHITE};
		private int selectedPosition;
		private float selectionOffset;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
			indicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
		}

		void setIndicatorColors(int... colors) {
			indicatorColors = colors;
			invalidate();
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			selectedPosition = position;
			selectionOffset = positionOffset;
			if (positionOffset == 0f) {
				setSelectedTab(position);
			}
			invalidate();
		}

		void setSelectedTab(int position) {
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setSelected(i == position);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			View selectedTitle = getChildAt(selectedPosition);
			if (selectedTitle == null || indicatorColors.length == 0) {
				return;
			}
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
				View nextTitle = getChildAt(selectedPosition + 1);
				left = (int) (selectionOffset * nextTitle.getLeft() + (1f - selectionOffset) * left);
				right = (int) (selectionOffset * nextTitle.getRight() + (1f - selectionOffset) * right);
			}
			indicatorPaint.setColor(indicatorColors[selectedPosition % indicatorColors.length]);
			canvas.drawRect(left, getHeight() - indicatorThickness, right, getHeight(), indicatorPaint);
		}
	}
}

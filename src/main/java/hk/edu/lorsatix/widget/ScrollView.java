/*
 * Extends the platform scroll view so that each change of scroll position is also passed to one
 * optional listener, after the superclass has handled it.
 */
package hk.edu.lorsatix.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ScrollView that reports each scroll change to a listener.
 */
public class ScrollView extends android.widget.ScrollView {

	public interface OnScrollChangedListener {
		/**
		 * l and t are the new horizontal and vertical scroll positions, oldl and oldt the previous
		 * ones.
		 */
		void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt);
	}

	/**
	 * Holds only one listener; setting another replaces it, and null stops the callbacks.
	 */
	private OnScrollChangedListener onScrollChangedListener;

	public ScrollView(Context context) {
		super(context);
	}

	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangedListener != null) {
			onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		onScrollChangedListener = listener;
	}
}

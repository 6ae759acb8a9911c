package eu.welvavio.androidemu.viewpager;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of page titles above a ViewPager whose adapter is a TitleProvider. The current page's title
 * is selected and bold; tapping a title shows its page.
 */
public class TitlePageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

	private static final int PADDING_DP = 8;

	private ViewPager _pager;

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Builds one title per page of the pager's adapter, which must be set already, and follows the
	 * pager from now on.
	 */
	public void setViewPager(ViewPager pager) {
		_pager = pager;
		_pager.setOnPageChangeListener(this);
		removeAllViews();

		final TitleProvider provider = (TitleProvider) pager.getAdapter();
		final int padding = (int) (PADDING_DP * getResources().getDisplayMetrics().density + 0.5f);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			final int position = i;
			TextView title = new TextView(getContext());
			title.setText(provider.getTitle(i));
			title.setGravity(Gravity.CENTER);
			title.setPadding(padding, padding, padding, padding);
			title.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					_pager.setCurrentItem(position);
				}
			});
			addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		onPageSelected(pager.getCurrentItem());
	}

	public void onPageSelected(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView title = (TextView) getChildAt(i);
			title.setSelected(i == position);
			title.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	/**
	 * Titles change only once a page is selected, not while it is dragged.
	 */
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}
}

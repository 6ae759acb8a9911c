// Stands in for com.slidingmenu.lib.SlidingMenu of Jeremy Feinstein's SlidingMenu library, which no
// registry serves: a small replacement with only what the app uses, and no animation.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a menu view behind a content view. While the menu shows, the content is moved right so
 * that only a strip of it, the behind offset wide, stays visible beside the menu; that strip is
 * dimmed by the fade degree and a shadow is drawn along its edge. Tapping the strip closes the
 * menu, and the touch mode above says where a drag to the right opens it.
 */
public class SlidingMenu extends FrameLayout {
	/** A drag opens the menu only when it starts within the behind offset of the left edge. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A drag anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** Dragging never opens the menu. */
	public static final int TOUCHMODE_NONE = 2;

	private View _behind;
	private View _above;
	private boolean _menuShowing = false;
	private int _behindOffset = 0;
	private int _shadowWidth = 0;
	private float _fadeDegree = 0;
	private int _touchModeAbove = TOUCHMODE_MARGIN;
	private final GradientDrawable _shadow = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00000000, 0x80000000});
	private final Paint _fadePaint = new Paint();
	private final int _touchSlop;
	private boolean _tracking = false;
	private float _downX;

	public SlidingMenu(Context context) {
		super(context);
		_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Puts view behind the content, replacing the previous menu view. It stays invisible while
	 * the menu is closed, so a content without background does not show it.
	 */
	public void setMenu(View view) {
		if (_behind != null)
			removeView(_behind);
		_behind = view;
		addView(_behind, 0);
		update();
	}

	/**
	 * Puts view above the menu, replacing the previous content view.
	 */
	public void setContent(View view) {
		if (_above != null)
			removeView(_above);
		_above = view;
		addView(_above);
		update();
	}

	public void setShadowWidthRes(int resId) {
		_shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	/**
	 * Takes the width of the content strip that stays visible while the menu shows; the menu
	 * gets the rest of the width.
	 */
	public void setBehindWidthRes(int resId) {
		_behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
		update();
	}

	public void setFadeDegree(float degree) {
		_fadeDegree = degree;
		invalidate();
	}

	public void setTouchModeAbove(int mode) {
		_touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return _menuShowing;
	}

	public void toggle() {
		if (_menuShowing)
			showContent();
		else
			showMenu();
	}

	private void showMenu() {
		_menuShowing = true;
		update();
	}

	private void showContent() {
		_menuShowing = false;
		update();
	}

	private int getBehindWidth() {
		return Math.max(getWidth() - _behindOffset, 0);
	}

	private void update() {
		if (_above != null)
			_above.setTranslationX(_menuShowing ? getBehindWidth() : 0);
		if (_behind != null)
			_behind.setVisibility(_menuShowing ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (_behind != null)
			_behind.measure(
					MeasureSpec.makeMeasureSpec(Math.max(getMeasuredWidth() - _behindOffset, 0),
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (_menuShowing) {
			int edge = getBehindWidth();
			_shadow.setBounds(edge - _shadowWidth, 0, edge, getHeight());
			_shadow.draw(canvas);
			_fadePaint.setColor(Color.argb((int) (_fadeDegree * 255), 0, 0, 0));
			canvas.drawRect(edge, 0, getWidth(), getHeight(), _fadePaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		track(ev);
		return _tracking;
	}

	/**
	 * Follows one gesture: with the menu shown, a tap on the content strip closes it; with the
	 * menu closed, a drag to the right starting where the touch mode allows opens it. Returns
	 * true once the gesture is taken from the children.
	 */
	private boolean track(MotionEvent ev) {
		boolean taken = false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_downX = ev.getX();
				if (_menuShowing)
					_tracking = _downX >= getBehindWidth();
				else
					_tracking = _touchModeAbove == TOUCHMODE_FULLSCREEN ||
							(_touchModeAbove == TOUCHMODE_MARGIN && _downX < _behindOffset);
				taken = _menuShowing && _tracking;
				break;
			case MotionEvent.ACTION_MOVE:
				if (_tracking && !_menuShowing && ev.getX() - _downX > _touchSlop) {
					_tracking = false;
					showMenu();
					taken = true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (_tracking && _menuShowing && ev.getX() >= getBehindWidth())
					showContent();
				_tracking = false;
				break;
		}
		return taken;
	}
}

// Stands in for com.slidingmenu.lib.app.SlidingFragmentActivity of Jeremy Feinstein's SlidingMenu
// library (its ActionBarSherlock flavour), which no registry serves: a small replacement with only
// what the app uses.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Activity whose window holds one SlidingMenu: setContentView fills its content above and
 * setBehindContentView its menu behind. The SlidingMenu enters the window the first time either
 * is called, so fragments can be put into views of both.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu _slidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, _slidingMenu, false));
	}

	@Override
	public void setContentView(View view) {
		_slidingMenu.setContent(view);
		install();
	}

	public void setBehindContentView(int layoutResID) {
		_slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, _slidingMenu, false));
		install();
	}

	private void install() {
		if (_slidingMenu.getParent() == null)
			super.setContentView(_slidingMenu, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public SlidingMenu getSlidingMenu() {
		return _slidingMenu;
	}

	public void toggle() {
		_slidingMenu.toggle();
	}
}

/*
 * Supplies a ViewPager with a ROM-list page and a help page, and gives each page its title from
 * string resources. File browsing, list clicks, key presses, file filtering and saved state are
 * all handed to one ActivitiesHelper rooted at the path given to the constructor. The GBC and GBA
 * helpers are built with it so that refresh() can reload them together. Selected files go back to
 * the owning activity, which starts the game.
 */
package eu.welvavio.androidemu.gbcdroid;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.welvavio.androidemu.ActivitiesHelper;
import eu.welvavio.androidemu.ActivitiesHelperGBA;
import eu.welvavio.androidemu.ActivitiesHelperGBC;
import eu.welvavio.androidemu.ActivitiesHelperSpecialGBA;
import eu.welvavio.androidemu.viewpager.TitleProvider;
import eu.welvavio.src.game.R;

import java.io.File;
import java.io.FileFilter;

public class MainPagerAdapter extends PagerAdapter implements TitleProvider,
		ListListener, FileFilter, View.OnKeyListener {

	/**
	 * Page titles in page order; getCount and getTitle both read this array, so its length is the
	 * number of pages.
	 */
	private String[] _titles;
	/**
	 * Drives the ROM list on page 0; most public methods here only forward to it.
	 */
	private ActivitiesHelper _helper;
	private ActivitiesHelperGBC _helperGBC;
	private ActivitiesHelperGBA _helperGBA;
	private ActivitiesHelperSpecialGBA _helperSpecialGBA;
	private boolean _bigscreen;
	private MainActivity _activity_main;

	/**
	 * Either branch yields two titles, select ROM and then help, so positions 0 and 1 are the only
	 * pages instantiateItem is asked for.
	 */
	public MainPagerAdapter(boolean bigscreen, String path, MainActivity context) {
		_activity_main = context;

		_helper = new ActivitiesHelper(context, context, path);
		_helperGBC = new ActivitiesHelperGBC(context, context);
		_helperGBA = new ActivitiesHelperGBA(context, context);
		_helperSpecialGBA = new ActivitiesHelperSpecialGBA(context, context);
		_bigscreen = false;
		if (bigscreen) {
			_titles = new String[] {
					context.getString(R.string.title_select_rom),
					context.getString(R.string.title_help), };

		} else {
			_titles = new String[] {
					context.getString(R.string.title_select_rom),

					context.getString(R.string.title_help), };
		}
	}

	protected String[] getFileFilter() {
		return _helper.getFileFilter();
	}

	/**
	 * Reloads the main, GBA and GBC helpers; the special GBA helper is not refreshed here.
	 */
	public void refresh() {
		_helper.refresh();
		_helperGBA.refresh();
		_helperGBC.refresh();
	}

	public void sdcard() {
		_helper.sdcard();
	}

	public void parent() {
		_helper.parent();
	}

	/**
	 * Any exception from removing the page is swallowed, for example a ClassCastException if the
	 * object is not a View.
	 */
	@Override
	public void destroyItem(View pager, int position, Object view) {
		try {
			((ViewPager) pager).removeView((View) view);
		} catch (Exception e) {

		}
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public int getCount() {
		return _titles.length;
	}

	/**
	 * Inflates the page for a position and returns the view itself as the page key, which is what
	 * isViewFromObject compares against. Position 0 also gives the list layout to the helper so
	 * that its clicks and keys reach it.
	 */
	@Override
	public Object instantiateItem(View pager, int position) {
		View v = null;
		LayoutInflater inflater = (LayoutInflater) _activity_main
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		switch (position) {
		case 0:
			v = inflater.inflate(R.layout.file_chooser_list, null);
			_helper.setClickView(v);
			break;
		case 1:
			v = inflater.inflate(R.layout.file_chooser_help, null);
			break;
		default:
			break;
		}

		// Only a layout holding a R.id.move TextView is changed: "%s" in the move text becomes the
		// absolute path of the roms folder on external storage, so with storage at /sdcard it
		// reads /sdcard/roms.
		View v2 = v.findViewById(R.id.move);
		if (v2 != null) {
			if (v2 instanceof TextView) {
				((TextView) v2).setText(_activity_main.getString(R.string.move)
						.replace(
								"%s",
								(new File(Environment
										.getExternalStorageDirectory(), "roms"))
										.getAbsolutePath()));
			}
		}
		((ViewPager) pager).addView(v, 0);

		return v;
	}

	protected void onFileSelected(Uri uri, Integer sav) {
		_activity_main.onFileSelected(uri, sav);
	}

	public void onListItemClick(String name, View v, int position, long id) {
		_helper.onListItemClick(name, v, position, id);
	}

	protected void onSaveInstanceState(Bundle outState) {
		if (_helper != null)
			_helper.onSaveInstanceState(outState);
	}

	/**
	 * Works because instantiateItem returns the inflated view as the page object.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	/**
	 * The adapter keeps no pager state; the helper's state is saved through onSaveInstanceState
	 * instead.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {

	}

	@Override
	public String getTitle(int position) {
		return _titles[position];
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return _helper.onKey(v, keyCode, event);
	}

	@Override
	public boolean accept(File pathname) {
		return _helper.accept(pathname);
	}
}

package eu.welvavio.androidemu.gbcdroid;

import android.view.View;

/**
 * Click callback of a FileChooserAdapter row: the row's name, its view, position and id.
 */
public interface ListListener {
	void onListItemClick(String name, View view, int position, long id);
}

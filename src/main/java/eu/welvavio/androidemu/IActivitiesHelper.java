package eu.welvavio.androidemu;

import android.view.View;

import java.io.File;

/**
 * What the folder helpers share: their suffix filter, the view they list into, and navigation.
 */
public interface IActivitiesHelper {
	String[] getFileFilter();

	void setClickView(View v);

	void changeTo(File dir);

	void refresh();

	void sdcard();

	void parent();
}

/*
 * Callbacks receiving a chosen ROM URI and sav value, optionally with its game type.
 */
package eu.welvavio.androidemu.origbc;

import android.net.Uri;

import eu.welvavio.androidemu.utilities.Game;

public interface FileSelectedListener {
	void onFileSelected(Uri uri, Integer sav);
	void onFileSelected(Game type, Uri uri, Integer sav);
}

package eu.welvavio.androidemu.utilities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

/**
 * Lets the user send a problem report as plain text through an app of their choice.
 */
public class ReportHelper {

	/**
	 * Opens a chooser for a text message holding the report type, the activity class, the ROM
	 * path, the error code and the Android version.
	 */
	public static void sendReport(Activity activity, int type, Class<?> from, String romPath, int errorCode) {
		String text = "Report type: " + type +
				"\nActivity: " + from.getName() +
				"\nROM: " + romPath +
				"\nError code: " + errorCode +
				"\nAndroid: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, null));
	}
}

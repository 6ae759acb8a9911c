package eu.welvavio.game.gameba.activities;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference whose entry values are numbers, stored as ints so they can be read with
 * SharedPreferences.getInt.
 */
public class IntListPreference extends ListPreference {

	public IntListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		return persistInt(Integer.parseInt(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		int defaultValue = defaultReturnValue == null ? 0 : Integer.parseInt(defaultReturnValue);
		return Integer.toString(getPersistedInt(defaultValue));
	}
}

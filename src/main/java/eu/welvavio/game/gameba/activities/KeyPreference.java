package eu.welvavio.game.gameba.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;

import eu.welvavio.src.game.R;

/**
 * Key binding: its dialog waits for a key press and stores that key code as an int. Back closes
 * the dialog without changing the binding. The summary shows the bound key.
 */
public class KeyPreference extends DialogPreference implements DialogInterface.OnKeyListener {

	public KeyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogMessage(R.string.settings_key_press);
		setPositiveButtonText(null);
	}

	/**
	 * Stores the key code and shows it as the summary; 0 (KEYCODE_UNKNOWN) means unbound.
	 */
	public void setKeyCode(int keyCode) {
		persistInt(keyCode);
		if (keyCode == KeyEvent.KEYCODE_UNKNOWN)
			setSummary(R.string.settings_key_none);
		else
			setSummary(KeyEvent.keyCodeToString(keyCode));
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setOnKeyListener(this);
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN)
			return false;
		if (callChangeListener(keyCode))
			setKeyCode(keyCode);
		dialog.dismiss();
		return true;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, KeyEvent.KEYCODE_UNKNOWN);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		setKeyCode(restorePersistedValue ?
				getPersistedInt(KeyEvent.KEYCODE_UNKNOWN) : (Integer) defaultValue);
	}
}

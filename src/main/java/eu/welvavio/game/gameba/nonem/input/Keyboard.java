package eu.welvavio.game.gameba.nonem.input;

import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;

/**
 * Turns key events into game key bits through a key code to game keys map.
 */
public class Keyboard {

	private final View _view;
	private final GameKeyListener _listener;
	private final SparseIntArray _keyMap = new SparseIntArray();
	private int _states;

	public Keyboard(View view, GameKeyListener listener) {
		_view = view;
		_listener = listener;
	}

	/** The view the keys come from; the trackball takes its motion from it too. */
	public View getView() {
		return _view;
	}

	/** keyCode presses gameKey, besides any game keys already mapped to it. */
	public void mapKey(int gameKey, int keyCode) {
		_keyMap.put(keyCode, _keyMap.get(keyCode) | gameKey);
	}

	public void clearKeyMap() {
		_keyMap.clear();
	}

	/** Sets the mapped bits on a press and clears them on a release; false for unmapped keys. */
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		int keys = _keyMap.get(keyCode);
		if (keys == 0)
			return false;
		int states = _states;
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			states |= keys;
		else if (event.getAction() == KeyEvent.ACTION_UP)
			states &= ~keys;
		if (states != _states) {
			_states = states;
			_listener.onGameKeyChanged();
		}
		return true;
	}

	public int getKeyStates() {
		return _states;
	}

	public void reset() {
		_states = 0;
	}
}

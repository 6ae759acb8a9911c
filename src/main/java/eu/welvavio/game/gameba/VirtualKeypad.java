package eu.welvavio.game.gameba;

import android.content.Context;
import android.view.View;

import eu.welvavio.game.gameba.nonem.input.GameKeyListener;

/**
 * Key states of the on-screen pad, set by touches on an EmulatorViewControl or by a Bluetooth
 * remote. Every change is reported to the listener.
 */
public class VirtualKeypad {

	private GameKeyListener _listener;
	private int _states;

	/** Key states need nothing from the context. */
	public VirtualKeypad(Context context) {
	}

	public void setGameKeyListener(GameKeyListener listener) {
		_listener = listener;
	}

	public synchronized int getKeyStates() {
		return _states;
	}

	/** Releases every key without telling the listener. */
	public synchronized void reset() {
		_states = 0;
	}

	/** A remote pressed (state 1) or released (state 0) the key whose bit is command. */
	public synchronized void onKeyFromClient(View v, int command, int state) {
		setKeyStates(state != 0 ? _states | command : _states & ~command);
	}

	/** Replaces all key states, as the touches on the pad define them. */
	synchronized void setKeyStates(int states) {
		if (states != _states) {
			_states = states;
			if (_listener != null)
				_listener.onGameKeyChanged();
		}
	}
}

package eu.welvavio.game.gameba.nonem.input;

import android.view.MotionEvent;
import android.view.View;

import eu.welvavio.game.gameba.Emulator;
import eu.welvavio.game.gameba.EmulatorView;

/**
 * Turns trackball rolls on the keyboard's EmulatorView into direction bits while enabled. A
 * direction is released when the ball stops rolling for a moment.
 */
public class Trackball {

	/** A tenth of a D-pad press: smaller rolls are noise. */
	private static final float THRESHOLD = 0.1f;
	private static final long RELEASE_DELAY = 150;

	private final View _view;
	private final GameKeyListener _listener;
	private boolean _enabled;
	private int _states;
	private final Runnable _release = new Runnable() {
		public void run() {
			setStates(0);
		}
	};

	public Trackball(Keyboard keyboard, GameKeyListener listener) {
		_view = keyboard.getView();
		_listener = listener;
		if (_view instanceof EmulatorView)
			((EmulatorView) _view).setTrackball(this);
	}

	/** Disabling releases the directions and ignores the ball. */
	public void setEnabled(boolean enabled) {
		_enabled = enabled;
		if (!enabled)
			reset();
	}

	/** Called by the view; returns whether the roll was used. */
	public boolean onTrackballEvent(MotionEvent event) {
		if (!_enabled || event.getAction() != MotionEvent.ACTION_MOVE)
			return false;
		float x = event.getX();
		float y = event.getY();
		setStates((x > THRESHOLD ? Emulator.GAMEPAD_RIGHT : x < -THRESHOLD ? Emulator.GAMEPAD_LEFT : 0) |
				(y > THRESHOLD ? Emulator.GAMEPAD_DOWN : y < -THRESHOLD ? Emulator.GAMEPAD_UP : 0));
		_view.removeCallbacks(_release);
		_view.postDelayed(_release, RELEASE_DELAY);
		return true;
	}

	private void setStates(int states) {
		if (states != _states) {
			_states = states;
			_listener.onGameKeyChanged();
		}
	}

	public int getKeyStates() {
		return _states;
	}

	public void reset() {
		_states = 0;
	}
}

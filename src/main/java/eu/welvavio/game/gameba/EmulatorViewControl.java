package eu.welvavio.game.gameba;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import eu.welvavio.src.game.R;

/**
 * On-screen pad drawn with plain shapes along the bottom of the view: L, Select, Start and R in
 * a row, the D-pad below on the left, B and A on the right. Touches, several at once, press the
 * keys of its VirtualKeypad.
 */
public class EmulatorViewControl extends View {

	private static final int[] BUTTON_KEYS = {Emulator.GAMEPAD_L, Emulator.GAMEPAD_SELECT,
			Emulator.GAMEPAD_START, Emulator.GAMEPAD_R, Emulator.GAMEPAD_B, Emulator.GAMEPAD_A};
	private static final String[] BUTTON_LABELS = {"L", "SELECT", "START", "R", "B", "A"};
	private static final int RELEASED_COLOR = 0x80808080;
	private static final int PRESSED_COLOR = 0xC0FFFFFF;
	private static final int LABEL_COLOR = 0xFF202020;

	private final VirtualKeypad _keypad;
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF _dpad = new RectF();
	private final RectF[] _buttons = new RectF[BUTTON_KEYS.length];
	private final RectF _rect = new RectF();

	public EmulatorViewControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		_keypad = new VirtualKeypad(context);
		_paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < _buttons.length; i++)
			_buttons[i] = new RectF();
	}

	public VirtualKeypad getVirtualKeypad() {
		return _keypad;
	}

	/** The top of the topmost control, in this view's coordinates. */
	public int getControlsTop() {
		return (int) _buttons[0].top;
	}

	/** Lays the controls out on a grid of an eighth of the view's smaller side. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		float u = Math.min(w, h) / 8f;
		float row = h - 5.6f * u;
		_buttons[0].set(0.2f * u, row, 2.2f * u, row + 0.8f * u);
		_buttons[1].set(w / 2f - 1.7f * u, row, w / 2f - 0.1f * u, row + 0.8f * u);
		_buttons[2].set(w / 2f + 0.1f * u, row, w / 2f + 1.7f * u, row + 0.8f * u);
		_buttons[3].set(w - 2.2f * u, row, w - 0.2f * u, row + 0.8f * u);
		_buttons[4].set(w - 4f * u, h - 2.6f * u, w - 2.4f * u, h - 1f * u);
		_buttons[5].set(w - 2.2f * u, h - 3.6f * u, w - 0.6f * u, h - 2f * u);
		_dpad.set(0.7f * u, h - 3.7f * u, 3.7f * u, h - 0.7f * u);
		_paint.setTextSize(0.35f * u);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int states = _keypad.getKeyStates();
		float a = _dpad.width() / 3;
		float l = _dpad.left;
		float t = _dpad.top;
		drawKey(canvas, states, Emulator.GAMEPAD_UP, l + a, t, l + 2 * a, t + a);
		drawKey(canvas, states, Emulator.GAMEPAD_DOWN, l + a, t + 2 * a, l + 2 * a, t + 3 * a);
		drawKey(canvas, states, Emulator.GAMEPAD_LEFT, l, t + a, l + a, t + 2 * a);
		drawKey(canvas, states, Emulator.GAMEPAD_RIGHT, l + 2 * a, t + a, l + 3 * a, t + 2 * a);
		drawKey(canvas, states, 0, l + a, t + a, l + 2 * a, t + 2 * a);
		for (int i = 0; i < _buttons.length; i++) {
			RectF r = _buttons[i];
			_paint.setColor((states & BUTTON_KEYS[i]) != 0 ? PRESSED_COLOR : RELEASED_COLOR);
			if (BUTTON_KEYS[i] == Emulator.GAMEPAD_A || BUTTON_KEYS[i] == Emulator.GAMEPAD_B)
				canvas.drawOval(r, _paint);
			else
				canvas.drawRoundRect(r, r.height() / 3, r.height() / 3, _paint);
			_paint.setColor(LABEL_COLOR);
			canvas.drawText(BUTTON_LABELS[i], r.centerX(),
					r.centerY() - (_paint.ascent() + _paint.descent()) / 2, _paint);
		}
	}

	private void drawKey(Canvas canvas, int states, int key, float l, float t, float r, float b) {
		_paint.setColor((states & key) != 0 ? PRESSED_COLOR : RELEASED_COLOR);
		_rect.set(l, t, r, b);
		canvas.drawRect(_rect, _paint);
	}

	/** The game screen keeps the focus on the pad: its trackball rolls go on to the game view. */
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		View game = getRootView().findViewById(R.id.emulator);
		return game != null ? game.onTrackballEvent(event) : super.onTrackballEvent(event);
	}

	/** Presses exactly the keys under the fingers still down. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int states = 0;
		if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				if (action != MotionEvent.ACTION_POINTER_UP || i != event.getActionIndex())
					states |= keysAt(event.getX(i), event.getY(i));
			}
		}
		_keypad.setKeyStates(states);
		invalidate();
		return true;
	}

	/** The D-pad gives a direction, or two, by where it is touched off its centre. */
	private int keysAt(float x, float y) {
		int keys = 0;
		if (_dpad.contains(x, y)) {
			float dx = x - _dpad.centerX();
			float dy = y - _dpad.centerY();
			float dead = _dpad.width() / 6;
			keys |= dx > dead ? Emulator.GAMEPAD_RIGHT : dx < -dead ? Emulator.GAMEPAD_LEFT : 0;
			keys |= dy > dead ? Emulator.GAMEPAD_DOWN : dy < -dead ? Emulator.GAMEPAD_UP : 0;
		}
		for (int i = 0; i < _buttons.length; i++) {
			if (_buttons[i].contains(x, y))
				keys |= BUTTON_KEYS[i];
		}
		return keys;
	}
}

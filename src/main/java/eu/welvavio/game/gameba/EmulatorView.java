package eu.welvavio.game.gameba;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import eu.welvavio.game.gameba.nonem.input.Trackball;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the core's frames, scaled by the scaling mode, and kept above the keypad's controls when
 * surrounded by them. Takes key focus for the key listener and passes trackball rolls on.
 */
public class EmulatorView extends View {

	private static final int SCALING_ORIGINAL = 0;
	private static final int SCALING_PROPORTIONAL = 1;

	private int _scalingMode = SCALING_PROPORTIONAL;
	private EmulatorViewControl _controls;
	private Trackball _trackball;
	private Bitmap _frame;
	private List<EmulatorViewCallback> _callbacks = new ArrayList<>();
	private final Rect _dst = new Rect();

	public EmulatorView(Context context) {
		this(context, null);
	}

	public EmulatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/** Makes this view the core's render surface, for frames of 240 by 160. */
	public void setEmulator(Emulator emulator) {
		if (emulator != null)
			emulator.setRenderSurface(this, 240, 160);
	}

	/** 0 original size, 1 proportional, 2 stretched. */
	public void setScalingMode(int mode) {
		_scalingMode = mode;
		invalidate();
	}

	/** With a keypad the picture stays above its controls; with null it may lie under them. */
	public void setSurroundControllers(EmulatorViewControl keypad) {
		_controls = keypad;
		invalidate();
	}

	/** The trackball that gets this view's trackball events. */
	public void setTrackball(Trackball trackball) {
		_trackball = trackball;
	}

	/** Hands the next frame, as a new Bitmap, once to callback; it may run on the core's thread. */
	public synchronized void waitingScreenShotNextRefresh(EmulatorViewCallback callback) {
		_callbacks.add(callback);
	}

	/** Called by the core, on its thread, with each frame's ARGB pixels. */
	void onFrame(int[] pixels, int width, int height) {
		List<EmulatorViewCallback> callbacks;
		synchronized (this) {
			if (_frame == null || _frame.getWidth() != width || _frame.getHeight() != height)
				_frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			_frame.setPixels(pixels, 0, width, 0, 0, width, height);
			callbacks = _callbacks;
			_callbacks = new ArrayList<>();
		}
		for (EmulatorViewCallback callback : callbacks)
			callback.onScreenRefresh(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		if (_frame == null)
			return;
		int areaWidth = getWidth();
		int areaHeight = getHeight();
		if (_controls != null && _controls.isShown()) {
			int[] mine = new int[2];
			int[] theirs = new int[2];
			getLocationInWindow(mine);
			_controls.getLocationInWindow(theirs);
			areaHeight = Math.max(0, Math.min(areaHeight, theirs[1] + _controls.getControlsTop() - mine[1]));
		}
		int w = areaWidth;
		int h = areaHeight;
		if (_scalingMode == SCALING_ORIGINAL) {
			w = _frame.getWidth();
			h = _frame.getHeight();
		} else if (_scalingMode == SCALING_PROPORTIONAL) {
			float scale = Math.min((float) areaWidth / _frame.getWidth(), (float) areaHeight / _frame.getHeight());
			w = (int) (_frame.getWidth() * scale);
			h = (int) (_frame.getHeight() * scale);
		}
		_dst.set((areaWidth - w) / 2, (areaHeight - h) / 2, (areaWidth + w) / 2, (areaHeight + h) / 2);
		canvas.clipRect(0, 0, areaWidth, areaHeight);
		canvas.drawBitmap(_frame, null, _dst, null);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return _trackball != null && _trackball.onTrackballEvent(event) || super.onTrackballEvent(event);
	}
}

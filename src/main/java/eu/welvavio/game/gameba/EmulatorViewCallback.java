package eu.welvavio.game.gameba;

import android.graphics.Bitmap;

/**
 * Receives the next frame shown by an EmulatorView, once.
 */
public interface EmulatorViewCallback {
	void onScreenRefresh(Bitmap bitmap);
}

package eu.welvavio.androidemu.gbcdroid;

import android.os.Bundle;

import eu.welvavio.game.gameba.activities.GameBoidActivity;

/**
 * Game Boy / Game Boy Color player. It runs the shared game screen on the ROM named by the
 * intent's uri, handed over through the "files" preferences as GameLoader.loadGBA does.
 */
public class EmulatorActivity extends GameBoidActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getSharedPreferences("files", MODE_PRIVATE).edit()
				.putString("file", getIntent().getData().getPath()).commit();
		super.onCreate(savedInstanceState);
	}
}

package eu.welvavio.androidemu.gbcdroid;

import android.content.SharedPreferences;
import android.os.Bundle;

import eu.welvavio.game.gameba.activities.GameBoidActivity;

/**
 * Game Boy / Game Boy Color player. It runs the shared game screen on the ROM named by the
 * intent's uri, and hands the launcher's picked slot over through the "files" preferences as
 * GameLoader.loadGBA does.
 */
public class EmulatorActivity extends GameBoidActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences picked = getSharedPreferences("MainActivity", MODE_PRIVATE);
		// The slot the launcher picked for this game; a recreated screen restores the auto save.
		if (savedInstanceState == null
				&& getIntent().getData().getPath().equals(picked.getString("lastGame", null)))
			getSharedPreferences("files", MODE_PRIVATE).edit()
					.putInt("sav", picked.getInt("sav", -1)).commit();
		super.onCreate(savedInstanceState);
	}
}

/*
 * Checks the settings screens and how a running game reacts to their values. open() clicks a
 * main-menu item, builds the started preference screen and asserts that every key in ENTRIES and
 * GamePreferences.keyPrefKeys is present. click() and pick() drive preference rows and their list
 * dialogs, and the test checks the type of each stored value: boolean, int or string. The second
 * test commits preferences while a GameBoidFragmentActivity runs and checks keypad visibility,
 * scaling, key mapping and quick save right away. It then checks that a new core takes the ROM pak
 * size.
 */
package eu.welvavio.game.gameba.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import eu.welvavio.androidemu.gbcdroid.EmulatorSettings;
import eu.welvavio.androidemu.gbcdroid.MainActivity;
import eu.welvavio.androidemu.utilities.GameLoader;
import eu.welvavio.game.gameba.Emulator;
import eu.welvavio.src.game.R;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Settings screens and their effect on a running game (issue 6).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Keys that each settings screen must offer, in addition to GamePreferences.keyPrefKeys.
	 */
	private static final String[] ENTRIES = {"autoFrameSkip", "maxFrameSkips", "soundEnabled",
			"enableTrackball", "enableVirtualKeypad", "scalingMode", "stretchcontrol", "rompak_mega",
			"quickLoad", "quickSave"};

	@Test
	public void menusOpenSettingsThatStoreTheManagersTypes() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		open(main, R.id.menu_settings, EmulatorSettings.class);
		// Both menu entries must show the same keys.
		GamePreferences screen = open(main, R.id.menu_settings_gba, GamePreferences.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		boolean sound = prefs.getBoolean("soundEnabled", true);
		click(screen, "soundEnabled");
		assertEquals(!sound, prefs.getBoolean("soundEnabled", sound));
		click(screen, "maxFrameSkips");
		// Position 5 of the list dialog stores the int 5, not a string.
		pick(5);
		assertEquals(5, prefs.getInt("maxFrameSkips", 0));
		click(screen, "scalingMode");
		pick(0);
		// Position 0 of the scaling list is stored as the string "original".
		assertEquals("original", prefs.getString("scalingMode", null));
		click(screen, "gamepad_a");
		// The key-capture dialog stores the code of the pressed key as an int.
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_J));
		assertEquals(KeyEvent.KEYCODE_J, prefs.getInt("gamepad_a", 0));
	}

	@Test
	public void runningGamePicksChangesUp() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "set" + System.nanoTime());
		dir.mkdirs();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Committed before play() so the game starts with the keypad shown, stretch scaling and an
		// 8 MB ROM pak.
		prefs.edit().putBoolean("enableVirtualKeypad", true).putString("scalingMode", "stretch")
				.putInt("rompak_mega", 8).commit();
		ActivityController<GameBoidFragmentActivity> controller = play(rom(dir, "game.gba", 1024));
		GameBoidFragmentActivity game = controller.get();
		View keypad = game.findViewById(R.id.keypad);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		// A commit alone, with no restart, hides the keypad at once.
		prefs.edit().putBoolean("enableVirtualKeypad", false).commit();
		assertEquals(View.GONE, keypad.getVisibility());

		View view = game.findViewById(R.id.emulator);
		// When stretched, the recorded drawing contains the view's own size. The first draw may
		// come later, so it is polled. "original" draws at 240 by 160.
		String stretched = "with height=" + view.getHeight() + " and width=" + view.getWidth();
		waitFor(() -> draw(view).contains(stretched));
		prefs.edit().putString("scalingMode", "original").commit();
		assertTrue(draw(view).contains("with height=160 and width=240"));

		prefs.edit().putInt("gamepad_a", KeyEvent.KEYCODE_J).putInt("quickSave", KeyEvent.KEYCODE_S).commit();
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_J));
		assertEquals(Emulator.GAMEPAD_A, GameBoidManager.getEmulator().getKeyStates());
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_J));
		// After A is remapped to J, X no longer presses A.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		assertEquals(0, GameBoidManager.getEmulator().getKeyStates());
		File slot0 = new File(dir, "game.ss0");
		assertFalse(slot0.exists());
		// The quick save key writes slot 0, named after the ROM without its extension.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
		assertTrue(slot0.exists());

		// A new core takes the ROM pak size: 8 MB refuses a ROM one byte larger.
		game.finish();
		controller.pause().stop().destroy();
		// Storing the settings' defaults reaches no quit game's manager.
		Robolectric.buildActivity(EmulatorSettings.class).setup();
		// 8 * 1024 * 1024 + 1 is 8388609 bytes, one byte over the 8 MB pak.
		play(rom(dir, "big.gba", 8 * 1024 * 1024 + 1));
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(failed.isShowing());
		assertEquals(game.getString(R.string.gba_load_failed), shadowOf(failed).getTitle());
	}

	private static File rom(File dir, String name, int size) throws Exception {
		File rom = new File(dir, name);
		try (RandomAccessFile file = new RandomAccessFile(rom, "rw")) {
			// setLength sets the file's size, and only the first three bytes are written.
			file.setLength(size);
			file.write(new byte[] {1, 2, 3});
		}
		return rom;
	}

	/** Starts the player as the file chooser does for a GBA ROM. */
	private static ActivityController<GameBoidFragmentActivity> play(File rom) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// main serves as both listener and context, so its callback starts the player and the
		// started intent is read from its shadow.
		GameLoader.loadGBA(main, main, false, Uri.fromFile(rom), null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(GameBoidFragmentActivity.class, intent).setup();
	}

	private static String draw(View view) {
		Canvas canvas = new Canvas();
		view.draw(canvas);
		// Robolectric's shadow canvas records draw calls as text, which the test matches against
		// bitmap sizes.
		return shadowOf(canvas).getDescription();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static <T extends PreferenceActivity> T open(MainActivity main, int item, Class<T> type) {
		shadowOf(main).clickMenuItem(item);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		for (String key : ENTRIES)
			assertNotNull(key, screen.findPreference(key));
		for (String key : GamePreferences.keyPrefKeys)
			assertNotNull(key, screen.findPreference(key));
		return screen;
	}

	private static void click(PreferenceActivity screen, String key) {
		ShadowLooper.idleMainLooper();
		ListView list = screen.getListView();
		// The list item is compared by identity with the Preference, and the row at that position
		// is clicked.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == screen.findPreference(key))
				list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	private static void pick(int position) {
		// Picks a row of the latest dialog's list, then drains the looper so the choice is stored.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}
}

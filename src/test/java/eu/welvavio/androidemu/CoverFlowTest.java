/*
 * Runs gbcdroid.MainActivity under Robolectric against empty files made under roms/ in external
 * storage, and checks the cover flow screen: the entries it lists per game and save slot, each
 * entry's cover, D-pad stepping, and which player a click starts. Each test creates its files
 * first and only then calls start, so the activity sees them when it is built. With the roms set
 * the screen holds seven entries: each game's reset entry followed by one entry per save state.
 */
package eu.welvavio.androidemu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import eu.welvavio.androidemu.ActivitiesHelperSpecialGBA.CoupleFileSave;
import eu.welvavio.androidemu.gbcdroid.EmulatorActivity;
import eu.welvavio.androidemu.gbcdroid.MainActivity;
import eu.welvavio.androidemu.utilities.cover.CoverFlow;
import eu.welvavio.game.gameba.activities.GameBoidFragmentActivity;
import eu.welvavio.src.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * The cover flow on gbcdroid.MainActivity's first screen (issue 4), on ROMs and save states made under roms/.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverFlowTest {
	/**
	 * Suffix of each game's first entry, the one with no save slot; every reset label below is the
	 * console tag, the file name and this text.
	 */
	private static final String R0 = " - Reset (erase auto save)";

	/** Starts the first screen with the intent origbc.MainActivity (the launcher's) builds. */
	private static MainActivity start() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		// Idling runs the work the activity posted during setup, so the flipper and list are
		// settled before any assertion.
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static File f(String path) {
		// All paths are relative to roms/, so "gba/zelda.gba" is the ROM folder for GBA games.
		return new File(Environment.getExternalStorageDirectory(), "roms/" + path);
	}

	private static void touch(String... paths) throws Exception {
		for (String p : paths) {
			f(p).getParentFile().mkdirs();
			// The files stay empty: the assertions check only names and the paths bitmaps are
			// created from.
			f(p).createNewFile();
		}
	}

	/** One game a folder (listFiles order is unspecified), slots 0 and 2, 1, 1. */
	private static MainActivity roms() throws Exception {
		// zelda gets slots 0 and 2 with screenshots, mario slot 1 with none, and the DS game a
		// save named after the full ROM name plus .ds1.
		touch("gba/zelda.gba", "gba/zelda.ss0", "gba/zelda.ss2", "gba/zelda.ss0.png", "gba/zelda.ss2.png",
				"gbc/mario.gbc", "gbc/mario.ss1", "nds/game.nds", "nds/game.nds.ds1");
		return start();
	}

	private static CoverFlow cf(MainActivity a) {
		return (CoverFlow) a.findViewById(R.id.coverflow);
	}

	private static int shown(MainActivity a) {
		return ((ViewFlipper) a.findViewById(R.id.flipper)).getDisplayedChild();
	}

	private static String label(MainActivity a) {
		return ((TextView) a.findViewById(R.id.coverflow_text)).getText().toString();
	}

	private static ImageView cover(CoverFlow cf, int i) {
		return (ImageView) cf.getAdapter().getView(i, null, cf);
	}

	private static String shot(CoverFlow cf, int i) {
		return shadowOf(((BitmapDrawable) cover(cf, i).getDrawable()).getBitmap()).getCreatedFromPath();
	}

	@Test
	public void firstScreenListsGamesAndSlotsOrShowsChooser() throws Exception {
		touch("gba/notes.txt");
		// A folder with no game leaves the flipper on child 1, the chooser; after roms adds games,
		// child 0, the cover flow, shows.
		assertEquals(1, shown(start()));

		MainActivity a = roms();
		assertEquals(0, shown(a));
		CoverFlow cf = cf(a);
		// Slot 0 is listed as Auto and slot 2 as slot 2, and .gbc games get the GB tag; 3 reset
		// entries + 2 + 1 + 1 slots give the 7 entries counted below.
		String[] want = { "GBA zelda.gba" + R0, "GBA zelda.gba - Auto", "GBA zelda.gba - slot 2", "GB mario.gbc" + R0,
				"GB mario.gbc - slot 1", "NDS game.nds" + R0, "NDS game.nds - slot 1" };
		assertEquals(want.length, cf.getCount());
		for (int i = 0; i < want.length; i++) {
			assertEquals(want[i], cf.getAdapter().getItem(i).toString());
		}
		// Entry 6 is the DS slot entry, which keeps the ROM file and its .ds1 save apart.
		CoupleFileSave ds = (CoupleFileSave) cf.getAdapter().getItem(6);
		assertEquals(f("nds/game.nds"), ds.game_name);
		assertEquals(f("nds/game.nds.ds1"), ds.getSaveName());
		// The label tracks the selected entry, which starts at 0.
		assertEquals(want[0], label(a));

		// Covers: the newest screenshot, the slot's own one, else the console's placeholder.
		assertEquals(f("gba/zelda.ss2.png").getPath(), shot(cf, 0));
		// A slot entry uses its own screenshot, while entry 0 above got the newer ss2 one.
		assertEquals(f("gba/zelda.ss0.png").getPath(), shot(cf, 1));
		// Entry 4 is mario's slot 1, which has no .png, so it falls back to the console drawable.
		assertEquals(R.drawable.gbc, shadowOf(cover(cf, 4).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.file, shadowOf(cover(cf, 6).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void dpadMovesOneCoverAndStopsAtBothEnds() throws Exception {
		MainActivity a = roms();
		CoverFlow cf = cf(a);
		// Keys reach the helper through the focused R.id.file_chooser view, not the Gallery.
		assertTrue(a.findViewById(R.id.file_chooser).isFocused());
		final int l = KeyEvent.KEYCODE_DPAD_LEFT, r = KeyEvent.KEYCODE_DPAD_RIGHT;
		// Left at 0 stays at 0, seven rights reach 6 and the extra ones stay there, and the last
		// left returns to 5.
		int[] keys = { l, r, r, r, r, r, r, r, r, l };
		int[] sel = { 0, 1, 2, 3, 4, 5, 6, 6, 6, 5 };
		for (int i = 0; i < keys.length; i++) {
			// Only the press must be consumed; the release is sent so the key is not left held.
			assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i])));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keys[i]));
			ShadowLooper.idleMainLooper();
			assertEquals(sel[i], cf.getSelectedItemPosition());
			assertEquals(cf.getAdapter().getItem(sel[i]).toString(), label(a));
		}
		assertEquals("NDS game.nds" + R0, label(a));
	}

	@Test
	public void clickingACoverStartsItsPlayer() throws Exception {
		MainActivity a = roms();
		CoverFlow cf = cf(a);
		// Position 2 is zelda's slot 2 entry.
		cf.performItemClick(null, 2, 2);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(GameBoidFragmentActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(f("gba/zelda.gba").getPath(), i.getData().getPath());
		// 9 is only the fallback, so reading 2 proves the slot was written to both preference
		// files.
		assertEquals(2, a.getSharedPreferences("MainActivity", 0).getInt("sav", 9));
		assertEquals(2, a.getSharedPreferences("files", 0).getInt("sav", 9));

		// Position 3 is mario's reset entry: a .gbc goes to EmulatorActivity and sav is stored as
		// -1.
		cf.performItemClick(null, 3, 3);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(EmulatorActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(f("gbc/mario.gbc").getPath(), i.getData().getPath());
		assertEquals(-1, a.getSharedPreferences("MainActivity", 0).getInt("sav", 9));

		ComponentName ds = new ComponentName("eu.welvavio.ds4droid", "com.usapps.ds4droid.MainActivity");
		// Registers the external DS player so the intent built for DS entries resolves.
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(ds);
		cf.performItemClick(null, 6, 6);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(ds, i.getComponent());
		assertEquals(f("nds/game.nds").getPath(), i.getData().getPath());
		assertEquals(1, a.getSharedPreferences("files", 0).getInt("sav", 9));
		// One click started exactly one activity.
		assertNull(shadowOf(a).getNextStartedActivity());

		shadowOf(a.getPackageManager()).removeActivity(ds);
		// With checkActivities(true) an intent that no activity resolves is not just recorded, and
		// the DS reset click ends in the download dialog instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		cf.performItemClick(null, 5, 5);
		assertEquals(a.getString(R.string.downloadndstitle),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void buttonsSwitchTheFlipper() throws Exception {
		// A fresh start with no roms files shows the chooser, child 1.
		MainActivity a = start();
		assertEquals(1, shown(a));
		// goromfolder switches to the cover flow and gotofilechooser back to the chooser.
		a.findViewById(R.id.goromfolder).performClick();
		assertEquals(0, shown(a));
		a.findViewById(R.id.gotofilechooser).performClick();
		assertEquals(1, shown(a));
	}
}

/*
 * Exercises the game screens under Robolectric from ROM to menus. intent() gets from GameLoader
 * the intent the ROM list would fire, and start() builds whichever activity class that intent
 * names, then holds the core. Tests then send keys, touches, trackball events and menu clicks, and
 * check the core's key bits, frame count, state files, screenshots and dialogs. CORE shares the
 * running game's core state, so a test both steers frames through it and reads results from it.
 * end() finishes and destroys the current screen, and ctl and act always refer to the last screen
 * started.
 */
package eu.welvavio.game.gameba.activities;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import eu.welvavio.androidemu.gbcdroid.EmulatorActivity;
import eu.welvavio.androidemu.gbcdroid.MainActivity;
import eu.welvavio.androidemu.utilities.Game;
import eu.welvavio.androidemu.utilities.GameLoader;
import eu.welvavio.androidemu.utilities.GameLoaderListener;
import eu.welvavio.game.gameba.Emulator;
import eu.welvavio.game.gameba.EmulatorView;
import eu.welvavio.src.game.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The game screen (issue 5): ROMs started through GameLoader's intents, input, states, screenshots and menus.
 * The core stand-in's state is static: the tests pause it and make frames with stepFrame().
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
	/**
	 * A separate instance, but it reads and controls the same core state the running activity
	 * plays.
	 */
	private static final Emulator CORE = new Emulator();
	private File dir;
	private ActivityController<? extends Activity> ctl;
	private Activity act;

	@Before
	public void setUp() {
		// A fresh directory per test keeps ROMs, slot files and their PNGs from carrying over
		// between tests.
		dir = new File(Environment.getExternalStorageDirectory(), "roms" + System.nanoTime());
		dir.mkdirs();
	}

	private File rom(String name, int size) throws Exception {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++)
			b[i] = (byte) (i * 31 + name.charAt(0));
		File f = new File(dir, name);
		Files.write(f.toPath(), b);
		return f;
	}

	/** The intent GameLoader builds for f, as the ROM list does. */
	private Intent intent(File f, Integer sav) {
		// got[0] stays null if GameLoader reported failure or never called back before returning.
		Intent[] got = new Intent[1];
		GameLoaderListener l = new GameLoaderListener() {
			public void onGameLoaderIntent(Intent i) { got[0] = i; }
			public void onGameLoaderIntentFailed(Exception e) { }
			public boolean isConsole() { return false; }
		};
		Uri u = Uri.fromFile(f);
		// The extension picks the loader: .gb goes to loadGBC, .zip to askZip, and anything else
		// to loadGBA, including a file that does not exist. sav is a slot number or null.
		if (f.getName().endsWith(".gb"))
			GameLoader.loadGBC(l, RuntimeEnvironment.getApplication(), false, u, sav);
		else if (f.getName().endsWith(".zip"))
			GameLoader.askZip(l, RuntimeEnvironment.getApplication(), false, u, sav);
		else
			GameLoader.loadGBA(l, RuntimeEnvironment.getApplication(), false, u, sav);
		return got[0];
	}

	private Activity start(Intent i) throws Exception {
		// The class comes from the intent's component, so a .gb yields EmulatorActivity and a .gba
		// yields GameBoidFragmentActivity.
		ctl = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
		act = ctl.get();
		hold();
		return act;
	}

	/** Stops the core's own frames; only stepFrame() makes them then. */
	private static void hold() throws Exception {
		CORE.pause();
		// The short sleep gives the core's own frame loop time to stop after pause().
		Thread.sleep(50);
	}

	private void end() {
		act.finish();
		// finish() comes first, then the lifecycle is driven down to destroy. After this, romsPlay
		// expects the ROM to be unloaded.
		ctl.pause().stop().destroy();
	}

	private void key(int action, int code) {
		act.dispatchKeyEvent(new KeyEvent(action, code));
	}

	private void touch(int action, float fx, float fy) {
		View pad = act.findViewById(R.id.keypad);
		// u is one eighth of the pad's shorter side. fx is measured from the left edge and fy from
		// the bottom edge, both in u. On a 480 by 320 pad, u = 40, and (3.4, 2.2) lands at (136,
		// 232).
		float u = Math.min(pad.getWidth(), pad.getHeight()) / 8f;
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fx * u, pad.getHeight() - fy * u, 0));
	}

	private Bitmap frame() {
		Bitmap[] b = new Bitmap[1];
		((EmulatorView) act.findViewById(R.id.emulator)).waitingScreenShotNextRefresh(x -> b[0] = x);
		CORE.stepFrame();
		return b[0];
	}

	private AlertDialog dialog() {
		// Dialogs can be posted to the main looper, so it is drained before the latest one is
		// read.
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void menu(int id) {
		shadowOf(act).clickMenuItem(id);
	}

	private static void pref(String k, Object v) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
				RuntimeEnvironment.getApplication()).edit();
		(v instanceof Boolean ? e.putBoolean(k, (Boolean) v) : e.putInt(k, (Integer) v)).commit();
	}

	/** Job 1: a .gb plays in EmulatorActivity, a .gba in GameBoidFragmentActivity with frames changing with keys, a zip plays. */
	@Test
	public void romsPlay() throws Exception {
		assertTrue(start(intent(rom("b.gb", 3000), null)) instanceof EmulatorActivity);
		assertTrue(CORE.isROMLoaded());
		end();
		assertFalse(CORE.isROMLoaded());

		assertTrue(start(intent(rom("a.gba", 4000), null)) instanceof GameBoidFragmentActivity);
		// After a quit game the core runs its own frames again.
		CORE.resume();
		int n = CORE.getFrameCount();
		// 200 ms of free running must advance the frame count.
		Thread.sleep(200);
		assertTrue(CORE.getFrameCount() > n);
		hold();
		// Resetting before each capture starts every frame from the same state, so only the held
		// key can change the pixel.
		CORE.reset();
		Bitmap still = frame();
		key(ACTION_DOWN, KEYCODE_DPAD_RIGHT);
		CORE.reset();
		Bitmap right = frame();
		// 240 is the GBA screen width.
		assertEquals(240, right.getWidth());
		assertNotEquals(still.getPixel(5, 5), right.getPixel(5, 5));
		key(ACTION_UP, KEYCODE_DPAD_RIGHT);
		CORE.reset();
		assertEquals(still.getPixel(5, 5), frame().getPixel(5, 5));
		end();

		// A zip holding one .gba entry of 2000 zero bytes must start without any dialog.
		File zip = new File(dir, "c.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("c.gba"));
			z.write(new byte[2000]);
		}
		start(intent(zip, null));
		assertTrue(CORE.isROMLoaded());
		assertNull(dialog());
		end();
		// Leaving saves slot 0 next to the zip, named after the zip.
		assertTrue(new File(dir, "c.ss0").exists());
	}

	/** Job 2 and the error-code rule: missing (-1), empty (-2) and too large (-3) ROMs; Send and Quit. */
	@Test
	public void badRomShowsLoadFailedDialog() throws Exception {
		// A 1 MB ROM pak limit makes big.gba, at 1024 * 1024 + 1 bytes, one byte too large.
		pref("rompak_mega", 1);
		File missing = new File(dir, "m.gba");
		start(intent(missing, null));
		AlertDialog d = dialog();
		assertEquals(act.getString(R.string.gba_load_failed), shadowOf(d).getTitle());
		// The dialog's message resource and the numeric code in the report differ:
		// gba_error_code_2 goes with -1.
		assertEquals(act.getString(R.string.gba_error_code_2), shadowOf(d).getMessage());
		// Send opens a chooser around an ACTION_SEND whose text holds the path and the code, and
		// the game stays open. Quit (negative) then finishes it.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(missing.getPath()));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("-1"));
		assertFalse(act.isFinishing());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(act.isFinishing());
		end();

		start(intent(rom("e.gba", 0), null));
		assertEquals(act.getString(R.string.gba_error_code_1), shadowOf(dialog()).getMessage());
		end();
		start(intent(rom("big.gba", 1024 * 1024 + 1), null));
		assertEquals(act.getString(R.string.gba_error_code_3), shadowOf(dialog()).getMessage());
		end();
	}

	/** Job 3: a mapped key, a touch on the pad and the trackball set the core's keys; opposite directions cancel. */
	@Test
	public void keysTouchesAndTrackballReachTheCore() throws Exception {
		// Preferences are set before start() so the screen reads them at creation.
		pref("enableVirtualKeypad", true);
		pref("enableTrackball", true);
		start(intent(rom("k.gba", 1000), null));
		key(ACTION_DOWN, KEYCODE_DPAD_LEFT);
		assertEquals(Emulator.GAMEPAD_LEFT, CORE.getKeyStates());
		touch(MotionEvent.ACTION_DOWN, 3.4f, 2.2f);
		// Left from the key plus the touch at (3.4, 2.2) gives 0. Releasing the key leaves RIGHT,
		// so that touch presses right and opposite directions cancel.
		assertEquals(0, CORE.getKeyStates());
		key(ACTION_UP, KEYCODE_DPAD_LEFT);
		assertEquals(Emulator.GAMEPAD_RIGHT, CORE.getKeyStates());
		touch(MotionEvent.ACTION_UP, 3.4f, 2.2f);
		assertEquals(0, CORE.getKeyStates());

		// As a device delivers it: to the focused view, the on-screen pad.
		act.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -1, 0));
		assertEquals(Emulator.GAMEPAD_UP, CORE.getKeyStates());
		// After 300 ms of looper time the trackball's press has been released.
		ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(0, CORE.getKeyStates());
		// Turning the preference off while the game runs makes trackball moves ignored at once.
		pref("enableTrackball", false);
		act.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, -1, 0));
		assertEquals(0, CORE.getKeyStates());
		end();
	}

	/** Key merging rule: sources OR together, up+down cancel, a held direction overrides the trackball. */
	@Test
	public void keyMerging() throws Exception {
		pref("enableVirtualKeypad", true);
		pref("enableTrackball", true);
		start(intent(rom("k.gba", 1000), null));
		// X presses A and the touch at (2.2, 1.2) presses down, as the next assertion shows.
		key(ACTION_DOWN, KEYCODE_X);
		touch(MotionEvent.ACTION_DOWN, 2.2f, 1.2f);
		assertEquals(Emulator.GAMEPAD_A | Emulator.GAMEPAD_DOWN, CORE.getKeyStates());
		key(ACTION_DOWN, KEYCODE_DPAD_UP);
		// Up from the key cancels the touch's down, leaving only A.
		assertEquals(Emulator.GAMEPAD_A, CORE.getKeyStates());
		// A trackball move to the left is ignored while a direction is held.
		act.findViewById(R.id.emulator).dispatchTrackballEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -1, 0, 0));
		assertEquals(Emulator.GAMEPAD_A, CORE.getKeyStates());
		touch(MotionEvent.ACTION_UP, 2.2f, 1.2f);
		key(ACTION_UP, KEYCODE_DPAD_UP);
		assertEquals(Emulator.GAMEPAD_A, CORE.getKeyStates());
		end();
	}

	/** Job 4 and the slot file names: save/load through the slot dialog, slot 0 on leaving, quick keys. */
	@Test
	public void statesSaveAndLoad() throws Exception {
		pref("quickSave", KEYCODE_S);
		pref("quickLoad", KEYCODE_L);
		// The inner dot stays in slot names: s.v1.gba gives s.v1.ss3, so only the last extension
		// is replaced.
		File rom = rom("s.v1.gba", 1000);
		start(intent(rom, null));
		for (int i = 0; i < 1000; i++)
			CORE.stepFrame();
		int saved = CORE.getFrameCount();
		menu(R.id.menu_save_state);
		AlertDialog d = dialog();
		// The slot dialog lists ten slots.
		assertEquals(10, d.getListView().getAdapter().getCount());
		shadowOf(d).clickOnItem(3);
		hold();
		// hold() and then one frame, so the slot's screenshot is taken on the next frame. The PNG
		// is awaited for up to 5 seconds.
		frame();
		File png = new File(dir, "s.v1.ss3.png");
		for (int i = 0; i < 100 && !png.exists(); i++)
			Thread.sleep(50);
		assertTrue(new File(dir, "s.v1.ss3").exists());
		assertTrue(png.exists());
		for (int i = 0; i < 300; i++)
			CORE.stepFrame();
		menu(R.id.menu_load_state);
		d = dialog();
		ListView list = d.getListView();
		// Only the saved slot 3 shows a thumbnail, and slot 4 has none.
		assertNotNull(((ImageView) list.getAdapter().getView(3, null, list).findViewById(R.state.screen)).getDrawable());
		assertNull(((ImageView) list.getAdapter().getView(4, null, list).findViewById(R.state.screen)).getDrawable());
		shadowOf(d).clickOnItem(3);
		hold();
		int now = CORE.getFrameCount();
		// Loading returns the frame count near the save point. For example, if saved is 1000 and
		// 300 more frames follow, the load must land between 1000 and 1199.
		assertTrue(now >= saved && now < saved + 200);

		// The quick save records the current frame, one more frame is stepped, and the quick load
		// must bring the count back to the saved frame.
		key(ACTION_DOWN, KEYCODE_S);
		int quick = CORE.getFrameCount();
		CORE.stepFrame();
		key(ACTION_DOWN, KEYCODE_L);
		assertEquals(quick, CORE.getFrameCount());

		end();
		// Restarting with slot 0 must resume at least as far as the frame reached when the game
		// was left.
		int left = CORE.getFrameCount();
		assertTrue(new File(dir, "s.v1.ss0").exists());
		start(intent(rom, 0));
		assertTrue(CORE.getFrameCount() >= left);
		for (int i = 0; i < 300; i++)
			CORE.stepFrame();
		end();
		// A slot picked in the launcher starts from its own state, a GB one too.
		start(intent(rom, 3));
		assertTrue(CORE.getFrameCount() < saved + 200);
		end();
		File gb = rom("t.gb", 1000);
		// GB state files are made with the core directly: ss2 early, and ss0 after 300 more
		// frames. Starting from the launcher with slot 2 must then land under 200 frames, which is
		// slot 2 rather than slot 0.
		CORE.loadROM(gb.getPath());
		CORE.saveState(new File(dir, "t.ss2").getPath());
		for (int i = 0; i < 300; i++)
			CORE.stepFrame();
		CORE.saveState(new File(dir, "t.ss0").getPath());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onFileSelected(Game.GBC, Uri.fromFile(gb), 2);
		start(shadowOf(main).getNextStartedActivity());
		assertTrue(CORE.getFrameCount() < 200);
		end();
	}

	/** Job 5: Screenshot writes a PNG under <external storage>/screenshot and toasts. */
	@Test
	public void screenshot() throws Exception {
		start(intent(rom("p.gba", 1000), null));
		menu(R.id.menu_screenshot);
		frame();
		ShadowLooper.idleMainLooper();
		// Exactly one PNG is expected in the screenshot folder for the single Screenshot action.
		String[] shots = new File(Environment.getExternalStorageDirectory(), "screenshot").list();
		assertEquals(1, shots.length);
		assertTrue(shots[0].endsWith(".png"));
		assertEquals(act.getString(R.string.screenshot_saved), ShadowToast.getTextOfLatestToast());
		end();
	}

	/** Job 6: Reset, orientation lock, Close, Quit, and Back's dialog (save and quit). */
	@Test
	public void resetLockCloseQuitAndBack() throws Exception {
		start(intent(rom("r.gba", 1000), null));
		CORE.stepFrame();
		menu(R.id.menu_reset);
		// Reset returns the frame count to 0.
		assertEquals(0, CORE.getFrameCount());
		menu(R.id.menu_block_screen);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
		// Close unloads the ROM but leaves the activity running, and Quit then finishes it.
		menu(R.id.menu_close);
		assertFalse(CORE.isROMLoaded());
		menu(R.id.menu_quit);
		assertTrue(act.isFinishing());
		end();

		start(intent(rom("q.gba", 1000), null));
		key(ACTION_DOWN, KEYCODE_BACK);
		AlertDialog d = dialog();
		assertEquals(act.getString(R.string.gba_quit_game_title), shadowOf(d).getTitle());
		int frame = CORE.getFrameCount();
		// Item 0 resumes the game. The core runs its own frames again, so the count is polled for
		// up to 2 seconds.
		shadowOf(d).clickOnItem(0);
		assertFalse(act.isFinishing());
		for (int i = 0; i < 100 && CORE.getFrameCount() == frame; i++)
			Thread.sleep(20);
		assertTrue(CORE.getFrameCount() > frame);
		// The core is held again before item 1, which saves slot 0 as q.ss0 and finishes the
		// activity.
		hold();
		key(ACTION_DOWN, KEYCODE_BACK);
		assertFalse(new File(dir, "q.ss0").exists());
		shadowOf(dialog()).clickOnItem(1);
		assertTrue(new File(dir, "q.ss0").exists());
		assertTrue(act.isFinishing());
		end();
	}

	/** Job 7: the menu key and home toggle the sliding menu; its entries run the actions. */
	@Test
	public void slidingMenu() throws Exception {
		GameBoidFragmentActivity a = (GameBoidFragmentActivity) start(intent(rom("f.gba", 1000), null));
		ShadowLooper.idleMainLooper();
		// The menu key opens the sliding menu, home closes it, and the action bar's panel menu
		// still carries the game's items.
		key(ACTION_DOWN, KEYCODE_MENU);
		assertTrue(a.getSlidingMenu().isMenuShowing());
		menu(android.R.id.home);
		assertFalse(a.getSlidingMenu().isMenuShowing());
		RoboMenu bar = new RoboMenu(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, bar);
		assertNotNull(bar.findItem(R.id.menu_save_state));
		menu(android.R.id.home);
		ListView list = ((SlidingMenuFragment) a.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		// The Items entry is found by its id and clicked. That sets the orientation and closes the
		// sliding menu.
		for (int i = 0; i < list.getCount(); i++) {
			if (((Items) list.getItemAtPosition(i)).id == R.id.menu_block_screen)
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		assertFalse(a.getSlidingMenu().isMenuShowing());
		end();
	}

	/** Job 8: the other game activities run the same manager on gba_main. */
	@Test
	public void otherActivitiesRunTheManager() throws Exception {
		File rom = rom("o.gba", 1000);
		for (Class<?> c : new Class<?>[]{GameBoidActivity.class, GameBoidConsoleActivity.class,
				GameBoidConsoleFragmentActivity.class}) {
			// The same ROM intent is retargeted to each activity class.
			Intent i = intent(rom, null).setClass(RuntimeEnvironment.getApplication(), c);
			start(i);
			// A second screen over the first: the first closing leaves the second its manager.
			ActivityController<? extends Activity> first = ctl;
			start(i);
			first.get().finish();
			first.pause().stop().destroy();
			// The options menu and input must work against the manager the second screen kept.
			act.onCreateOptionsMenu(new RoboMenu(act));
			assertTrue(CORE.isROMLoaded());
			assertNotNull(act.findViewById(R.id.keypad));
			// Enter maps to Start.
			key(ACTION_DOWN, KEYCODE_ENTER);
			assertEquals(Emulator.GAMEPAD_START, CORE.getKeyStates());
			end();
		}
	}
}

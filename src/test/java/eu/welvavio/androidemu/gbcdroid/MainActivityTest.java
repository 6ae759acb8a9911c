/*
 * Exercises the ROM file chooser in gbcdroid.MainActivity under Robolectric, using small files and
 * zips written to external storage. Tests start the activity through launch, which follows the
 * launcher's forwarding, or through start; they then act on the list through tap, enter and menu,
 * each of which idles the main looper so posted work has run before assertions. Results are read
 * from started intents, toasts, dialogs, notifications and the "MainActivity" and "files"
 * preference files. The move tests also poll with sleeps because zip scanning runs on another
 * thread.
 */
package eu.welvavio.androidemu.gbcdroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eu.welvavio.androidemu.services.ConnectedDevice;
import eu.welvavio.androidemu.utilities.MoveRomFileManager;
import eu.welvavio.game.gameba.activities.GameBoidFragmentActivity;
import eu.welvavio.game.gameba.activities.GamePreferences;
import eu.welvavio.src.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Issue 3: the ROM file chooser from the launcher to the started game, its menus, Move and shortcuts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Class names compared against the component of each started intent: the GBA and the GBC game
	 * screens.
	 */
	private static final String GBA = GameBoidFragmentActivity.class.getName();
	private static final String GBC = EmulatorActivity.class.getName();

	@Test
	public void launcherForwardsAndFirstRunNoticeShowsOnce() {
		launch();
		// Shown dialogs accumulate across the test, so a second launch leaving the count at 2
		// proves the first-run notice is not shown again.
		assertEquals(2, ShadowDialog.getShownDialogs().size()); // origbc's and gbcdroid's
		assertEquals(str(R.string.gba_new_help), shadowOf(dialog()).getTitle());
		launch();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void listBrowsesFoldersAndKeepsItsFolder() throws IOException {
		// The list starts at the external storage root; rows ending in "/" are folders, and ".."
		// goes up one level.
		put("games/sub/x.gb");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		assertEquals(f("").getPath(), path(a));
		tap(a, "games/");
		assertEquals(Arrays.asList("..", "sub/"), names(a));
		tap(a, "sub/");
		assertEquals(Arrays.asList("..", "x.gb"), names(a));
		tap(a, "..");
		assertEquals(f("games").getPath(), path(a));
		// Typing a path and pressing Enter jumps straight to that folder.
		enter(a, f("games/sub").getPath());
		assertEquals(Arrays.asList("..", "x.gb"), names(a));
		menu(a, R.menu.parent);
		assertEquals(f("games").getPath(), path(a));
		put("games/y.gba");
		// The file added after the listing appears only once refresh runs.
		menu(a, R.menu.menu_refresh);
		assertEquals(Arrays.asList("..", "sub/", "y.gba"), names(a));
		// Recreating goes through save and restore, and the shown folder must survive it.
		c.recreate();
		assertEquals(f("games").getPath(), path(c.get()));
		menu(c.get(), R.menu.sdcard);
		assertEquals(f("").getPath(), path(c.get()));
	}

	@Test
	public void tappedGbaStartsAndItsFolderOpensNextTime() throws IOException {
		put("g/x.gba");
		MainActivity a = start(null);
		tap(a, "g/");
		tap(a, "x.gba");
		Intent game = shadowOf(a).getNextStartedActivity();
		assertEquals(GBA, game.getComponent().getClassName());
		assertEquals(Uri.fromFile(f("g/x.gba")), game.getData());
		// A plain list tap adds no console extra; only the Bluetooth console menu does.
		assertFalse(game.hasExtra("console"));
		SharedPreferences p = a.getSharedPreferences("MainActivity", 0);
		assertEquals(f("g/x.gba").getPath(), p.getString("lastGame", null));
		// The tap stores the game as lastGame and sav as -1, not the fallback 0.
		assertEquals(-1, p.getInt("sav", 0));
		// A new start opens the folder of lastGame.
		assertEquals(f("g").getPath(), path(start(null)));
	}

	@Test
	public void bluetoothConsoleMenuMarksGbaGames() throws IOException {
		put("x.gba");
		MainActivity a = start(null);
		MenuItem console = menu(a, R.id.menu_bluetooth_console);
		// The console item is checkable, and selecting it once turns it on; selecting it again
		// below turns it off.
		assertTrue(console.isCheckable() && console.isChecked());
		tap(a, "x.gba");
		assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("console", false));
		a.onOptionsItemSelected(console);
		assertFalse(console.isChecked());
		tap(a, "x.gba");
		assertFalse(shadowOf(a).getNextStartedActivity().hasExtra("console"));
	}

	@Test
	public void helpPageAndHelpMenu() throws IOException {
		MainActivity a = start(null);
		ViewGroup titles = (ViewGroup) a.findViewById(R.id.indicator);
		assertEquals(str(R.string.title_help), ((TextView) titles.getChildAt(1)).getText().toString());
		titles.getChildAt(1).performClick();
		// Tapping the second page title moves the pager to page 1.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.viewpager)).getCurrentItem());
		// The move text has %s replaced by the roms folder path.
		assertEquals(str(R.string.move).replace("%s", f("roms").getPath()),
				((TextView) a.findViewById(R.id.move)).getText().toString());
		menu(a, R.id.menu_help);
		HelpActivity h = Robolectric.buildActivity(HelpActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		WebView web = (WebView) ((ViewGroup) h.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/faq.html", shadowOf(web).getLastLoadedUrl());
		// The help screen loads faq.html from assets, and that page names the roms/gba folder.
		assertTrue(new String(h.getAssets().open("faq.html").readAllBytes()).contains("roms/gba"));
	}

	@Test
	public void moveGathersRomsIntoRomsFolders() throws Exception {
		// The folder mixes ROMs, files that share a ROM's base name, a subfolder, a DS game, a
		// folder marked by .nomedia, and a ROM with an uppercase extension.
		put("dl/a.gba", "dl/a.sav", "dl/a.png", "dl/a.ss1", "dl/a.ss1.png", "dl/sub/b.gbc", "dl/c.nds",
				"dl/skip/.nomedia", "dl/skip/d.gb", "dl/E.GBA");
		zip("dl/z.zip", "z.gb");
		zip("dl/m.zip", "m.gba", "m.gbc");
		zip("dl/sub/y.zip", "y.gba");
		MainActivity a = start(null);
		tap(a, "dl/");
		moveFrom(a, f("dl/a.gba").getPath());
		// Giving Move a file instead of a folder is rejected with a toast.
		assertEquals("Incorrect folder /o/", ShadowToast.getTextOfLatestToast());
		// Zips are read and moved off the UI thread, which runs nothing here until idled.
		moveFrom(a, f("dl/sub").getPath());
		// Polls up to 250 times 20 ms, about 5 s, until the scan releases its single instance.
		for (int i = 0; i < 250 && MoveRomFileManager.getInstance() != null; i++)
			Thread.sleep(20);
		// A zip whose only entry is a GBA game goes to roms/gba.
		assertTrue(f("roms/gba/y.zip").exists());
		moveFrom(a, f("dl").getPath());
		// Idles the main looper each round so the prompt posted from the scan thread gets shown.
		for (int i = 0; i < 250 && !str(R.string.move_zip_prompt_title).equals(shadowOf(dialog()).getTitle()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("m.zip holds GBA and GBC games. Where should it go?", shadowOf(dialog()).getMessage());
		NotificationManager nm = a.getSystemService(NotificationManager.class);
		// While scanning, the notification title names the folder being scanned.
		assertTrue(notice(nm).startsWith("Scanning " + f("dl").getPath()));
		// Back leaves the zip where it is, as Cancel does, and the scan goes on.
		dialog().cancel();
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 250 && !str(R.string.scanning_finish).equals(notice(nm)); i++)
			Thread.sleep(20);
		ShadowLooper.idleMainLooper();
		assertEquals(str(R.string.scanning_finish), notice(nm));
		// Paths starting with ../dl/ are files that must stay in dl: the zip whose prompt was
		// cancelled and the game in the .nomedia folder.
		for (String p : new String[] {"gba/a.gba", "gba/a.sav", "gba/a.png", "gba/a.ss1", "gba/a.ss1.png",
				"gba/E.GBA", "../dl/m.zip", "gbc/b.gbc", "gbc/z.zip", "nds/c.nds", "../dl/skip/d.gb"}) {
			assertTrue(p, f("roms/" + p).exists());
		}
		// The open list was refreshed and now shows only what was left in dl.
		assertEquals(Arrays.asList("..", "m.zip", "skip/", "sub/"), names(a));
		MoveRomFileManager scan = MoveRomFileManager.createInstance(a, f("dl"));
		// A second createInstance while one exists returns null, so only one scan runs at a time.
		assertNull(MoveRomFileManager.createInstance(a, f("dl")));
		scan.startScan();
		for (int i = 0; i < 250 && MoveRomFileManager.getInstance() != null; i++)
			Thread.sleep(20);
		ShadowLooper.idleMainLooper();
		// This time the prompt's positive button sends the mixed zip to roms/gba.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 250 && !f("roms/gba/m.zip").exists(); i++)
			Thread.sleep(20);
		assertTrue(f("roms/gba/m.zip").exists());
		ShadowLooper.idleMainLooper();
	}

	@Test
	@Config(shadows = ManagedDialogs.class)
	public void shortcutModeReturnsTheGameShortcut() throws Exception {
		put("pkmn.gbc");
		// ACTION_CREATE_SHORTCUT makes the chooser return a shortcut instead of starting a game.
		MainActivity a = start(Intent.ACTION_CREATE_SHORTCUT);
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		// Move is not offered in shortcut mode.
		assertNull(m.findItem(R.id.menu_move));
		tap(a, "pkmn.gbc");
		EditText name = (EditText) dialog().findViewById(R.id.name);
		// The name field is prefilled with the file name without its extension.
		assertEquals("pkmn", name.getText().toString());
		name.setText("Pokemon");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Confirming starts nothing; the shortcut comes back as the activity result.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent result = shadowOf(a).getResultIntent();
		Intent game = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(GBC, game.getComponent().getClassName());
		assertEquals(Uri.fromFile(f("pkmn.gbc")), game.getData());
		assertEquals("Pokemon", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// The shortcut icon is the app icon resource.
		assertEquals(a.getResources().getResourceName(R.drawable.app_icon), icon.resourceName);

		put("zelda.gba");
		a = start(Intent.ACTION_CREATE_SHORTCUT);
		tap(a, "zelda.gba");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent zelda = shadowOf(a).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Running each returned intent must load its own ROM, so each shortcut carries its game.
		assertEquals(f("pkmn.gbc").getPath(), play(game));
		assertEquals(f("zelda.gba").getPath(), play(zelda));
	}

	/** Starts a game screen with a shortcut's intent and quits it; returns the ROM its manager played. */
	private static String play(Intent game) throws Exception {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(game.getComponent().getClassName()).asSubclass(Activity.class), game).setup();
		// Finishing and then pausing, stopping and destroying runs the game screen's full shutdown
		// before lastGame is read from the default preferences.
		c.get().finish();
		c.pause().stop().destroy();
		return PreferenceManager.getDefaultSharedPreferences(c.get()).getString("lastGame", null);
	}

	@Test
	public void menusStartTheirScreens() {
		MainActivity a = start(null);
		// Each item must start the screen at the same index of screens.
		int[] items = {R.id.menu_settings, R.id.menu_settings_gba, R.id.menu_bluetooth_remote};
		Class<?>[] screens = {EmulatorSettings.class, GamePreferences.class, ConnectedDevice.class};
		for (int i = 0; i < items.length; i++) {
			menu(a, items[i]);
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		menu(a, R.id.menu_twitter);
		// The last item opens a web page over https.
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https", web.getData().getScheme());
	}

	@Test
	public void listFiltersSortsAndChecksTypedPaths() throws IOException {
		// Hidden files, .txt and .nds files are left out below, while .bin and .zip files and
		// folders are listed.
		put("r/b.gba", "r/A.gbc", "r/c.gb", "r/D.ZIP", "r/e.bin", "r/f.txt", "r/g.nds", "r/.h.gba", "r/Sub/", "r/a_dir/");
		prefs().putString("lastGame", f("gone/x.gba").getPath()).commit();
		// A lastGame whose folder is missing falls back to the storage root.
		assertEquals(f("").getPath(), path(start(null)));
		prefs().putString("lastGame", f("r/c.gb").getPath()).commit();
		MainActivity a = start(null);
		// The sort ignores case and does not group folders first, so a_dir/ lies between A.gbc and
		// b.gba.
		assertEquals(Arrays.asList("..", "A.gbc", "a_dir/", "b.gba", "c.gb", "D.ZIP", "e.bin", "Sub/"), names(a));
		// Icons go by suffix: folder, the console drawables, and file for anything else; rows are
		// found by name.
		String[] rows = {"..", "a_dir/", "A.gbc", "b.gba", "c.gb", "e.bin"};
		int[] icons = {R.drawable.folder, R.drawable.folder, R.drawable.gbc, R.drawable.gba, R.drawable.gb, R.drawable.file};
		for (int i = 0; i < rows.length; i++) {
			ImageView type = (ImageView) row(a, rows[i]).findViewById(R.file.type);
			assertEquals(rows[i], icons[i], shadowOf(type.getDrawable()).getCreatedFromResId());
		}
		enter(a, f("r/c.gb").getPath());
		// Entering a file path shows invalid_dir once and keeps the current listing.
		assertEquals(str(R.string.invalid_dir), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(names(a).contains("Sub/"));
		enter(a, "/");
		// The filesystem root has no ".." row.
		assertFalse(names(a).contains(".."));
	}

	@Test
	public void tapsRouteBySuffixAndZipContent() throws IOException {
		put("r/g.gb", "r/e.bin");
		zip("r/one.zip", "x.gba");
		zip("r/two.zip", "readme.txt", "y.gbc");
		zip("r/mix.zip", "a.gba", "b.gb");
		zip("r/ds.zip", "d.nds");
		prefs().putString("lastGame", f("r/g.gb").getPath()).commit();
		MainActivity a = start(null);
		assertEquals(GBC, go(a, "g.gb"));
		// A zip goes to the player of the console of its ROM entry; entries such as readme.txt are
		// ignored.
		assertEquals(GBA, go(a, "one.zip"));
		assertEquals(GBC, go(a, "two.zip"));
		// A zip with GBA and GB games starts nothing and asks which player to use; the negative
		// button picks the GBC screen.
		assertNull(go(a, "mix.zip"));
		assertEquals(str(R.string.gba_gbc_ask_title), shadowOf(dialog()).getTitle());
		assertEquals(GBC, click(a, AlertDialog.BUTTON_NEGATIVE));
		assertNull(go(a, "e.bin"));
		assertEquals(str(R.string.gba_bin_ask_title), shadowOf(dialog()).getTitle());
		// For a .bin the negative button starts nothing, while the positive one starts the GBA
		// screen.
		assertNull(click(a, AlertDialog.BUTTON_NEGATIVE));
		go(a, "e.bin");
		assertEquals(GBA, click(a, AlertDialog.BUTTON_POSITIVE));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With no DS player resolvable, the DS zip leads to the download dialog and its path is
		// kept in the "files" preferences.
		assertNull(go(a, "ds.zip"));
		assertEquals(str(R.string.downloadndstitle), shadowOf(dialog()).getTitle());
		assertEquals(f("r/ds.zip").getPath(), a.getSharedPreferences("files", 0).getString("file", null));
	}

	private static MainActivity launch() {
		// The launcher intent is limited to this app's package so resolveActivity finds its own
		// entry activity.
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("eu.welvavio.src.game");
		ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
		assertEquals(eu.welvavio.androidemu.origbc.MainActivity.class.getName(), r.activityInfo.name);
		Activity first = Robolectric.buildActivity(eu.welvavio.androidemu.origbc.MainActivity.class,
				i.setClassName(r.activityInfo.packageName, r.activityInfo.name)).setup().get();
		// The launcher activity finishes at once and forwards to gbcdroid.MainActivity.
		assertTrue(first.isFinishing());
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static MainActivity start(String action) {
		// A null action gives a plain start; shortcut tests pass ACTION_CREATE_SHORTCUT.
		Intent i = new Intent(action).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/** Creates files (a path ending in "/": a folder) of a few bytes under external storage. */
	private static void put(String... paths) throws IOException {
		for (String p : paths) {
			f(p).getParentFile().mkdirs();
			if (p.endsWith("/")) {
				f(p).mkdir();
			} else {
				// Three bytes, so files are not empty.
				Files.write(f(p).toPath(), new byte[] {1, 2, 3});
			}
		}
	}

	private static void zip(String path, String... entries) throws IOException {
		f(path).getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f(path)))) {
			for (String e : entries) {
				z.putNextEntry(new ZipEntry(e));
				// One byte per entry; the tests only look at entry names.
				z.write(1);
			}
		}
	}

	private static File f(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static SharedPreferences.Editor prefs() {
		// The same preference file the activity reads lastGame from.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.liste);
	}

	private static List<String> names(Activity a) {
		List<String> n = new ArrayList<String>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
			// The adapter's items are the row names themselves.
			n.add((String) list(a).getAdapter().getItem(i));
		}
		return n;
	}

	private static View row(Activity a, String name) {
		// A null convertView makes the adapter build a fresh row for the named entry.
		return list(a).getAdapter().getView(names(a).indexOf(name), null, list(a));
	}

	private static void tap(Activity a, String name) {
		row(a, name).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a row and returns the class of the activity started, if any. */
	private static String go(Activity a, String name) {
		tap(a, name);
		Intent i = shadowOf(a).getNextStartedActivity();
		// null when the tap started nothing.
		return i == null ? null : i.getComponent().getClassName();
	}

	private static String click(Activity a, int button) {
		dialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	private static String path(Activity a) {
		return ((EditText) a.findViewById(R.id.path)).getText().toString();
	}

	private static void enter(Activity a, String text) {
		EditText e = (EditText) a.findViewById(R.id.path);
		e.setText(text);
		// Both the press and the release of Enter are sent, as a real key would be.
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		ShadowLooper.idleMainLooper();
	}

	/** Selects the item of the activity's own inflated options menu. */
	private static MenuItem menu(MainActivity a, int id) {
		RoboMenu m = new RoboMenu(a);
		// A fresh RoboMenu is filled by the activity's own onCreateOptionsMenu, so its ids and
		// checkable state match the real menu.
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
		ShadowLooper.idleMainLooper();
		// The item is returned after selection so callers can read its checked state.
		return m.findItem(id);
	}

	private static void moveFrom(MainActivity a, String folder) {
		menu(a, R.id.menu_move);
		((EditText) shadowOf(dialog()).getView()).setText(folder);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String notice(NotificationManager nm) {
		// Reads the title extra of the scan notification.
		return shadowOf(nm).getNotification(43).extras.getCharSequence("android.title").toString();
	}

	/** Android creates a managed dialog's views before onPrepareDialog; Robolectric's ShadowActivity doesn't. */
	@Implements(FragmentActivity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			ActivityReflector r = reflector(ActivityReflector.class, realActivity);
			// Creating the dialog builds its views, so onPrepareDialog can find fields such as
			// R.id.name before it is shown.
			Dialog d = r.onCreateDialog(id);
			d.create();
			r.onPrepareDialog(id, d);
			d.show();
			return true;
		}
	}
}

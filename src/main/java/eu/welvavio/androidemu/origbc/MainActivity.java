/*
 * Older-platform ROM chooser: on API level 5 or later it starts the gbcdroid chooser and finishes.
 * Otherwise it lists files through an ActivitiesHelper, starting at the saved directory or the
 * last game played. A chosen file is sorted by extension and passed to GameLoader, which calls
 * back with an Intent to run the emulator. That intent is started directly. When the activity was
 * launched to create a shortcut, the intent is instead kept in emulatorIntent and turned into a
 * named shortcut result through a dialog. The last game path is stored in the "MainActivity"
 * preferences.
 */
package eu.welvavio.androidemu.origbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import eu.welvavio.androidemu.ActivitiesHelper;
import eu.welvavio.androidemu.gbcdroid.EmulatorSettings;
import eu.welvavio.androidemu.gbcdroid.HelpActivity;
import eu.welvavio.androidemu.gbcdroid.ListListener;
import eu.welvavio.androidemu.utilities.Game;
import eu.welvavio.androidemu.utilities.GameLoader;
import eu.welvavio.androidemu.utilities.GameLoaderListener;
import eu.welvavio.androidemu.utilities.MoveRomFileManager;
import eu.welvavio.game.gameba.activities.GameBoidManager;
import eu.welvavio.game.gameba.activities.GamePreferences;
import eu.welvavio.src.game.R;

import java.io.File;
import java.io.FileFilter;

public class MainActivity extends Activity implements ListListener, FileFilter,
		FileSelectedListener, GameLoaderListener {

	/**
	 * Id passed to showDialog; onCreateDialog and onPrepareDialog match on it.
	 */
	private static final int DIALOG_SHORTCUT = 1;

	public static final String EXTRA_FILTERS = "filters";
	private static final Uri HELP_URI = Uri
			.parse("file:///android_asset/faq.html");

	private boolean creatingShortcut;
	/**
	 * Static so that the dialog callbacks can read the intent set by onGameLoaderIntent; it must
	 * be set before DIALOG_SHORTCUT is shown, since onPrepareDialog reads its data.
	 */
	private static Intent emulatorIntent;

	public static final String EXTRA_TITLE = "title";
	private SharedPreferences settings;
	private ActivitiesHelper _helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= 5) {
			startActivity(new Intent(this, eu.welvavio.androidemu.gbcdroid.MainActivity.class));
			finish();
		}
		setContentView(R.layout.file_chooser_old);
		settings = getSharedPreferences("MainActivity", MODE_PRIVATE);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setTitle(R.string.title_select_rom);

		// True only when the launcher started this activity to make a shortcut; it changes what
		// onGameLoaderIntent does and hides the options menu.
		creatingShortcut = getIntent().getAction().equals(
				Intent.ACTION_CREATE_SHORTCUT);

		String path;
		// A recreated activity goes back to the directory the helper saved under "currentDir"; a
		// fresh start uses the last game path, which is null if no game was chosen yet.
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("currentDir");
		} else {
			path = getInitialPath();
		}

		_helper = new ActivitiesHelper(this, this, path);

		findViewById(R.id.goto_sdcard).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						_helper.sdcard();
					}
				});
		findViewById(R.id.goto_parent).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						_helper.parent();
					}
				});
		ListView _l = ((ListView) findViewById(R.id.liste));
		View v = findViewById(R.id.empty);
		if (_l != null && v != null)
			_l.setEmptyView(v);

		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (title != null)
			this.setTitle(title);

		// The whole main layout is handed to the helper, which wires up its clicks and keys.
		_helper.setClickView(findViewById(R.id.this_main));

		// The help dialog appears unless the DEBUG preference showed_debug holds "11"; its default
		// is "4", so it appears when nothing is stored. The dialog cannot be cancelled, and its OK
		// listener does nothing beyond closing it.
		if (!"11".equals(getSharedPreferences("DEBUG", MODE_PRIVATE).getString(
				"showed_debug", "4"))) {
			getSharedPreferences("DEBUG", MODE_PRIVATE).edit()
					.putString("showed", "11").commit();

			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};

			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(R.string.gba_new_help)
					.setMessage(R.string.gba_new_help_message)
					.setPositiveButton("Ok", l).show();

		}
	}

	/**
	 * Posts to the UI thread so callers on other threads can use it; the list then moves to the
	 * roms folder on external storage.
	 */
	public void refresh() {
		this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_helper.changeTo(new File(Environment
						.getExternalStorageDirectory(), "roms"));
			}
		});
	}

	protected String getInitialPath() {
		return this.settings.getString("lastGame", null);
	}

	/**
	 * Toggled from the Bluetooth console menu item and read through isConsole.
	 */
	private boolean _is_console = false;

	public boolean isConsole() {
		return _is_console;
	}

	/**
	 * Saves the path as lastGame so that the next fresh start opens there. It then asks GameLoader
	 * to load or prompt, passing whether the layout has a R.id.large view. BIN and UNKNOWN files
	 * both go to askBin.
	 */
	@Override
	public void onFileSelected(Game type, Uri uri, Integer sav) {

		settings = getSharedPreferences("MainActivity", MODE_PRIVATE);
		settings.edit().putString("lastGame", uri.getPath()).commit();

		switch (type) {
		case GBA:
			GameLoader.loadGBA(this, this, findViewById(R.id.large) != null, uri, sav);
			break;

		case GBC:
			GameLoader.loadGBC(this, this, findViewById(R.id.large) != null, uri, sav);
			break;

		case BIN:
		case UNKNOWN:
			GameLoader.askBin(this, this, findViewById(R.id.large) != null, uri, sav);
			break;

		case ZIP:
			GameLoader.askZip(this, this, findViewById(R.id.large) != null, uri, sav);
			break;
		}
	}

	@Override
	public void onFileSelected(Uri uri, Integer sav) {
		settings = getSharedPreferences("MainActivity", MODE_PRIVATE);
		settings.edit().putString("lastGame", uri.getPath()).commit();

		if (uri.toString().endsWith(".gba")) {
			onFileSelected(Game.GBA, uri, sav);
		} else if (uri.toString().endsWith(".zip")) {
			onFileSelected(Game.ZIP, uri, sav);
		} else if (uri.toString().endsWith(".bin")) {
			onFileSelected(Game.BIN, uri, sav);
		} else {
			onFileSelected(Game.GBC, uri, sav);
		}
	}

	/**
	 * The loader's intent is either started, or kept and followed by the shortcut-name dialog when
	 * the activity is creating a shortcut.
	 */
	public void onGameLoaderIntent(Intent intent) {
		if (!this.creatingShortcut)
			startActivity(intent);
		else {
			emulatorIntent = intent;
			showDialog(DIALOG_SHORTCUT);
		}
	}

	/**
	 * Offers a store page for a separate emulator app; the exception itself is not shown.
	 */
	public void onGameLoaderIntentFailed(Exception exception) {
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String url = "https://play.google.com/store/apps/details?id=com.example.ndsemulator";
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				MainActivity.this.startActivity(browserIntent);
			}
		};

		new AlertDialog.Builder(this)
				.setTitle(R.string.downloadndstitle)
				.setMessage(R.string.downloadnds)
				.setPositiveButton(R.string.downloadndsmarket, l)
				.setNegativeButton(R.string.close, null).create().show();
	}

	/**
	 * No menu items are shown while creating a shortcut.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (!creatingShortcut)
			getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_settings:
			startActivity(new Intent(this, EmulatorSettings.class));
			return true;
		case R.id.menu_settings_gba:
			startActivityForResult(new Intent(this, GamePreferences.class),
					GameBoidManager.REQUEST_SETTINGS);
			return true;

		case R.id.menu_twitter:
			Intent twitt = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://profile.example/developer"));
			startActivity(twitt);
			return true;
		case R.id.menu_move:
			MoveRomFileManager.promptUser(this);
			return true;
		case R.id.menu_help:
			startActivity(new Intent(this, HelpActivity.class)
					.setData(HELP_URI));
			return true;
		// Flips the check mark and stores the new state. There is no return, so control falls
		// through to default, and the super call gives the result.
		case R.id.menu_bluetooth_console:
			if (item != null) {
				item.setChecked(!item.isChecked());
			}
			_is_console = item.isChecked();
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SHORTCUT:
			dialog = createShortcutNameDialog();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Fills the name box with the ROM file name, without its extension, and selects it so typing
	 * replaces it. For example, /sdcard/roms/Tetris.gb gives "Tetris". Because dot > 0 is
	 * required, a name like ".hidden" is kept whole.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_SHORTCUT:
			String name = emulatorIntent.getData().getPath();
			name = new File(name).getName();
			int dot = name.lastIndexOf('.');
			if (dot > 0)
				name = name.substring(0, dot);

			EditText v = ((EditText) dialog.findViewById(R.id.name));
			v.setText(name);
			v.selectAll();
			break;
		}
	}

	/**
	 * OK returns RESULT_OK with the stored emulator intent, the typed name and the app icon as a
	 * shortcut, then finishes so the launcher receives it. Cancel only closes the dialog.
	 */
	private Dialog createShortcutNameDialog() {
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Dialog d = (Dialog) dialog;
				String name = ((EditText) d.findViewById(R.id.name)).getText()
						.toString();

				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
						MainActivity.emulatorIntent);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
				Parcelable icon = Intent.ShortcutIconResource.fromContext(
						MainActivity.this, R.drawable.app_icon);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

				MainActivity.this.setResult(RESULT_OK, intent);
				MainActivity.this.finish();
			}
		};

		return new AlertDialog.Builder(this)
				.setTitle(R.string.shortcut_name)
				.setView(getLayoutInflater().inflate(R.layout.shortcut, null))
				.setPositiveButton(android.R.string.ok, l)
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	/**
	 * Logs the key code and lets the helper decide whether the key was handled.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.d("onkey", "" + keyCode);
		return _helper.onKey(v, keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The null check covers a save before onCreate built the helper.
		if (_helper != null)
			_helper.onSaveInstanceState(outState);
	}

	@Override
	public boolean accept(File pathname) {
		return false;
	}

	@Override
	public void onListItemClick(String name, View v, int position, long id) {
		_helper.onListItemClick(name, v, position, id);
	}
}

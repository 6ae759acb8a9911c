/*
 * Runs the ROM chooser screen: it builds only the parts the current layout provides (cover flow, a
 * flipper between ROM view and file chooser, a titled view pager, a list with an empty view) and
 * starts in the saved or last-played directory. A chosen file goes through onFileSelected, which
 * stores it as the last game and hands it to the GameLoader method for its type. GameLoader
 * answers through onGameLoaderIntent, which either starts the emulator or, when the activity was
 * opened to create a launcher shortcut, keeps the intent and asks for a shortcut name that is
 * returned as the activity result. Menu actions open settings and help or pass navigation to the
 * pager adapter.
 */
package eu.welvavio.androidemu.gbcdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import eu.welvavio.androidemu.ActivitiesHelperSpecialGBA;
import eu.welvavio.androidemu.origbc.FileSelectedListener;
import eu.welvavio.androidemu.services.ConnectedDevice;
import eu.welvavio.androidemu.utilities.Game;
import eu.welvavio.androidemu.utilities.GameLoader;
import eu.welvavio.androidemu.utilities.GameLoaderListener;
import eu.welvavio.androidemu.utilities.MoveRomFileManager;
import eu.welvavio.androidemu.viewpager.TitlePageIndicator;
import eu.welvavio.game.gameba.activities.GameBoidManager;
import eu.welvavio.game.gameba.activities.GamePreferences;
import eu.welvavio.src.game.R;

import java.io.File;

public class MainActivity extends FragmentActivity implements View.OnKeyListener,
		FileSelectedListener, GameLoaderListener {
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_FILTERS = "filters";

	private static final Uri HELP_URI = Uri.parse("file:///android_asset/faq.html");
	/**
	 * Static so that onPrepareDialog and the shortcut OK listener can read the intent set by
	 * onGameLoaderIntent.
	 */
	private static Intent emulatorIntent;

	private static final int DIALOG_SHORTCUT = 1;

	private boolean _is_console = false;

	private boolean creatingShortcut;
	private SharedPreferences settings;
	private ActivitiesHelperSpecialGBA _helperSpecialGBA;

	private MainPagerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Below API 13 the title bar is hidden and the window made full screen;
		// requestWindowFeature has to run before setContentView.
		if (Build.VERSION.SDK_INT < 13) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.file_chooser);

		// Preferences holding "lastGame" and "sav", written on every file selection.
		settings = this.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setTitle(R.string.title_select_rom);

		if (getIntent() != null) {
			final String action = getIntent().getAction();
			if (action != null) {
				// Decides both whether loaded games start or become shortcuts and whether the main
				// menu is shown.
				creatingShortcut = action.equals(Intent.ACTION_CREATE_SHORTCUT);
			}
		}


		String path = null;
		// A recreated activity reads "currentDir" from saved state; a new one starts at the last
		// game path, which is null until a game has been chosen.
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("currentDir");
		} else {
			path= getInitialPath();
		}

		// Each optional view is checked for null because not every layout contains it.
		if (findViewById(R.id.coverflow) != null) {
			_helperSpecialGBA=new ActivitiesHelperSpecialGBA(this, this);
			_helperSpecialGBA.setClickView(findViewById(R.id.file_chooser));
            findViewById( R.id.coverflow ).requestFocus();
		}

		// Child 0 is the ROM view and child 1 the file chooser. This block uses _helperSpecialGBA,
		// which is only created in the cover flow block above.
		if(findViewById(R.id.flipper)!=null){
			final ViewFlipper flipper = (ViewFlipper)findViewById(R.id.flipper);
			Button gotofilechooser = (Button)findViewById(R.id.gotofilechooser);
			gotofilechooser.setOnClickListener(new View.OnClickListener(){
				public void onClick( View v ){
					flipper.setDisplayedChild(1);				
				}
			});
			Button gotoromchooser = (Button)findViewById(R.id.goromfolder);
			gotoromchooser.setOnClickListener(new View.OnClickListener(){
				public void onClick( View v ){
					flipper.setDisplayedChild(0);				
				}
			});
			if(_helperSpecialGBA.hasRoms())
				flipper.setDisplayedChild(0);
			else
				flipper.setDisplayedChild(1);
		}

		final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		if (pager != null) {
			// custom page adapter
			adapter = new MainPagerAdapter(findViewById(R.id.large) != null, path, this);
			// custom titles
			final TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);

			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}

		ListView _l = (ListView) findViewById(R.id.liste);
		final View emptyView = findViewById(R.id.empty);

		if (_l != null && emptyView != null)
			_l.setEmptyView(emptyView);

		if (getIntent() != null) {
			// An EXTRA_TITLE in the launching intent replaces the default title.
			final String title = getIntent().getStringExtra(EXTRA_TITLE);
			if (title != null) {
				setTitle(title);
			}
		}

		final String ver = getSharedPreferences("DEBUG", MODE_PRIVATE)
				.getString("showed_debug", "4");
		// The help dialog appears whenever the stored value is not "11", then "11" is written so
		// it appears only once; "4" is just the default when nothing is stored.
		if (!"11".equals(ver)) {
			getSharedPreferences("DEBUG", MODE_PRIVATE).edit()
					.putString("showed_debug", "11").commit();

			final DialogInterface.OnClickListener lListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			};

			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(R.string.gba_new_help)
					.setMessage(R.string.gba_new_help_message)
					.setPositiveButton("Ok", lListener).show();
		}
	}
	
	/**
	 * Returns the last game path, or null if none has been chosen.
	 */
	protected String getInitialPath(){
		return settings.getString("lastGame", null);
	}

	public boolean isConsole() {
		return _is_console;
	}

	@Override
	public void onFileSelected(Game type, Uri uri, Integer sav) {
		settings = this.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		// A null save slot is stored as -1; the path becomes the next start directory.
		settings.edit().putInt("sav", sav==null?-1:sav.intValue()).putString("lastGame", uri.getPath()).commit();

		switch (type) {
		case GBA:
			GameLoader.loadGBA(this, this, findViewById(R.id.large) != null,
					uri, sav);
			break;
		case GBC:
			GameLoader.loadGBC(this, this, findViewById(R.id.large) != null,
					uri, sav);
			break;
		case ZIP:
			GameLoader.askZip(this, this,
					findViewById(R.id.large) != null, uri, sav);
			break;
		case NDS:
			GameLoader.loadNDS(this, this, findViewById(R.id.large) != null,
					uri, sav);
			break;
		// Binary and unknown files both go to GameLoader.askBin.
		case BIN:
		case UNKNOWN:
			GameLoader.askBin(this, this,
					findViewById(R.id.large) != null, uri, sav);
			break;
		default:
			break;
		}
	}

	/**
	 * Picks the type from the URI text's ending, case-sensitive: "x.gba" goes to GBA, while
	 * "X.GBA" or any other ending falls through to GBC. The preferences written here are written
	 * again with the same values by the typed overload.
	 */
	public void onFileSelected(Uri uri, Integer sav) {
		settings = this.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		settings.edit().putInt("sav", sav==null?-1:sav.intValue()).putString("lastGame", uri.getPath()).commit();

		if (uri.toString().endsWith(".gba")) {
			onFileSelected(Game.GBA, uri, sav);
			return;
		}
		if (uri.toString().endsWith(".zip")) {
			onFileSelected(Game.ZIP, uri, sav);
			return;
		}
		if (uri.toString().endsWith(".bin")) {
			onFileSelected(Game.BIN, uri, sav);
			return;
		}
		onFileSelected(Game.GBC, uri, sav);
	}

	/**
	 * Callback from GameLoader carrying the emulator intent.
	 */
	public void onGameLoaderIntent(Intent intent) {
		if (!creatingShortcut)
			startActivity(intent);
		else {
			emulatorIntent = intent;

			showDialog(DIALOG_SHORTCUT);
		}
	}

	/**
	 * Called when loading fails; offers a dialog whose positive button opens a store page in a
	 * viewer.
	 */
	public void onGameLoaderIntentFailed(Exception exception) {
		final DialogInterface.OnClickListener lDownload = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = "https://play.google.com/store/apps/details?id=example.ndsemulator";

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}
		};

		new AlertDialog.Builder(this).setTitle(R.string.downloadndstitle)
				.setMessage(R.string.downloadnds)
				.setPositiveButton(R.string.downloadndsmarket, lDownload)
				.setNegativeButton(R.string.close, null).create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.file_chooser, menu);

		// The main menu is left out while the activity is creating a shortcut.
		if (!creatingShortcut)
			getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings: {
			Intent preferencesIntent = new Intent(this, EmulatorSettings.class);
			startActivity(preferencesIntent);
			return true;
		}
		case R.id.menu_settings_gba:
			Intent preferencesIntentGBA = new Intent(this, GamePreferences.class);
			startActivityForResult(preferencesIntentGBA, GameBoidManager.REQUEST_SETTINGS);
			return true;
		case R.id.menu_move:
			MoveRomFileManager.promptUser(this);
			return true;
		case R.id.menu_help: {
			Intent helpIntent = new Intent(this, HelpActivity.class)
					.setData(HELP_URI);
			startActivity(helpIntent);
			return true;
		}
		case R.id.menu_twitter: {
			Intent twitt = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_dev"));
	        startActivity(twitt);
	        return true;
		}
		case R.id.menu_bluetooth_console: {
			// Toggles the check mark; isConsole reports the new state.
			if (item != null)
				item.setChecked(!item.isChecked());
			_is_console = item.isChecked();
		}
			break;
		case R.id.menu_bluetooth_remote: {
			Intent intent = new Intent(this, ConnectedDevice.class);
			startActivity(intent);
		}
			return true;
		// Refresh, sdcard and parent are forwarded to the pager adapter, which exists only when
		// the layout has a view pager.
		case R.menu.menu_refresh : {
			if(adapter!=null)
				adapter.refresh();
			}
			return true;
		case R.menu.sdcard : {
			if(adapter!=null)
				adapter.sdcard();
				break;
		}
		case R.menu.parent : {
			if(adapter!=null)
				adapter.parent();
				break;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Posts the refresh to the UI thread, so callers on other threads can use it; adapter must
	 * already be set.
	 */
	public void refresh(){
		this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				MainActivity.this.adapter.refresh();
			}
			
		});
	}

	@Override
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_SHORTCUT: {
			// The suggested name is the file name without its last extension, e.g.
			// "/roms/zelda.gbc" becomes "zelda"; dot > 0 keeps a name like ".hidden" whole.
			String name = emulatorIntent.getData().getPath();

			name = new File(name).getName();
			final int dot = name.lastIndexOf('.');
			if (dot > 0)
				name = name.substring(0, dot);

			final EditText nameView = (EditText) dialog.findViewById(R.id.name);
			nameView.setText(name);
			// Selecting the whole name lets typing replace it at once.
			nameView.selectAll();
		}
			break;
		}
	}

	/**
	 * On OK the typed name, the stored emulator intent and the app icon are packed into the
	 * shortcut result, set as RESULT_OK, and the activity finishes.
	 */
	private Dialog createShortcutNameDialog() {
		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String name = ((EditText) ((Dialog) dialog)
						.findViewById(R.id.name)).getText().toString();

				final Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, emulatorIntent);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

				final Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource
						.fromContext(MainActivity.this, R.drawable.app_icon);

				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						iconResource);

				setResult(RESULT_OK, intent);
				finish();
			}
		};

		return new AlertDialog.Builder(this)
				.setTitle(R.string.shortcut_name)
				.setView(
						getLayoutInflater()
								.inflate(R.layout.shortcut, null))
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, null).create();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.d("onkey", "" + keyCode);
		// Key handling is left to the pager adapter; without one, keys are reported as not
		// handled.
		return (adapter!=null)?(adapter.onKey(v, keyCode, event)):false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Lets the pager adapter add its own state, read back in onCreate.
		if(adapter!=null)
			adapter.onSaveInstanceState(outState);
	}
}

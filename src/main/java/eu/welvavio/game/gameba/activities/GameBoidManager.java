/*
 * Connects an Android activity to an emulator. It creates or reuses a process-wide Emulator and
 * its run thread, lays out the emulator view and input sources, loads BIOS and ROM paths from
 * shared preferences, and saves or restores numbered state slots on lifecycle events. Keyboard,
 * virtual keypad and trackball report changes through onGameKeyChanged, which merges their bit
 * masks into one state for the emulator. The host activity must forward its lifecycle, key, menu
 * and dialog callbacks here, calling onCreate first because it builds the views and inputs the
 * other methods use. In console mode, commands from a Bluetooth server service drive the virtual
 * keypad.
 */
package eu.welvavio.game.gameba.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import eu.welvavio.androidemu.gbcdroid.MediaScanner;
import eu.welvavio.androidemu.services.BluetoothServerService;
import eu.welvavio.androidemu.services.BluetoothState;
import eu.welvavio.androidemu.services.BluetoothStateHelper;
import eu.welvavio.androidemu.services.CommandListener;
import eu.welvavio.androidemu.utilities.ReportHelper;
import eu.welvavio.game.gameba.Emulator;
import eu.welvavio.game.gameba.EmulatorView;
import eu.welvavio.game.gameba.EmulatorViewCallback;
import eu.welvavio.game.gameba.EmulatorViewControl;
import eu.welvavio.game.gameba.VirtualKeypad;
import eu.welvavio.game.gameba.nonem.input.GameKeyListener;
import eu.welvavio.game.gameba.nonem.input.Keyboard;
import eu.welvavio.game.gameba.nonem.input.Trackball;
import eu.welvavio.src.game.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GameBoidManager
		implements GameKeyListener, DialogInterface.OnCancelListener, CommandListener,
		OnSharedPreferenceChangeListener
{

	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; each must stay
	 * distinct.
	 */
	private static final int DIALOG_QUIT_GAME = 1;
	private static final int DIALOG_LOAD_STATE = 2;
	private static final int DIALOG_SAVE_STATE = 3;
	/**
	 * Direction bit masks: the left/right pair, the up/down pair, and GAMEPAD_DIRECTION all four.
	 */
	private static final int GAMEPAD_LEFT_RIGHT = Emulator.GAMEPAD_LEFT | Emulator.GAMEPAD_RIGHT;
	private static final int GAMEPAD_UP_DOWN = Emulator.GAMEPAD_UP | Emulator.GAMEPAD_DOWN;
	private static final int GAMEPAD_DIRECTION = GAMEPAD_LEFT_RIGHT | GAMEPAD_UP_DOWN;
	/**
	 * Request code for the settings activity launched from the menu.
	 */
	public static final int REQUEST_SETTINGS = 3;

	/**
	 * Static, so every instance and the static methods share the activity last given to
	 * setActivity.
	 */
	private static Activity _activity;

	private EmulatorView emulatorView;
	private boolean _orientationLocked = false;
	private EmulatorViewControl keypad;
	private VirtualKeypad keypad_software;
	private Keyboard keyboard;
	private Trackball trackball;
	/**
	 * emuThread and emulator are static, so they outlive a recreated activity. onDestroy clears
	 * them only when the activity is finishing, and initEmulator reuses them otherwise.
	 */
	private static Thread emuThread;
	private static Emulator emulator;
	private static int[] emulatorErrorCode =
			new int[]{R.string.gba_error_code_0, R.string.gba_error_code_1,
					R.string.gba_error_code_2, R.string.gba_error_code_3,};

	/**
	 * When set, closing the menu or picking an item clears it and resumes the emulator.
	 */
	private boolean isMenuShowing;
	/**
	 * Key codes come from the "quickLoad" and "quickSave" preferences and default to 0, which is
	 * KeyEvent.KEYCODE_UNKNOWN. onKeyDown checks them before any other handling.
	 */
	private int quickLoadKey;
	private int quickSaveKey;
	private static int resumeRequested;

	public MediaScanner _media_scanner;

	private void log(String tag, String message)
	{
		Log.d(tag, message);
	}

	public void setActivity(Activity activity)
	{
		_activity = activity;
	}

	/**
	 * Private; callers use getInstance, which always builds a new manager, while the emulator and
	 * activity stay shared through static fields.
	 */
	private GameBoidManager(Activity activity, boolean isServerBluetooth)
	{
		setActivity(activity);
		_isServerBluetooth = isServerBluetooth;
	}

	public static GameBoidManager getInstance(Activity activity)
	{
		return new GameBoidManager(activity, false);
	}

	public static GameBoidManager getInstance(Activity activity, boolean isServerBluetooth)
	{
		return new GameBoidManager(activity, isServerBluetooth);
	}

	public void checkVars()
	{
		log("_activity", _activity == null ? "null" : "not null");
		log("emuThread", emuThread == null ? "null" : "not null");
		log("emulator", emulator == null ? "null" : "not null");
	}

	/**
	 * Returns the shared emulator, or a fresh Emulator that is not stored when none exists;
	 * initEmulator stores that result.
	 */
	public static Emulator getEmulator()
	{
		return emulator == null ? new Emulator() : emulator;
	}

	/**
	 * Reads a named preferences file, which is separate from the default preferences that
	 * loadGlobalSettings reads.
	 */
	public SharedPreferences getPreferences(int type)
	{
		return _activity.getSharedPreferences("eu.welvavio.src.game_preferences", type);
	}

	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState)
	{
		// The fullscreen and title-bar requests are best effort: any exception is swallowed so
		// setup continues. FEATURE_NO_TITLE is requested only below API 13.
		try
		{
			_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (Build.VERSION.SDK_INT < 13)
				_activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		catch (Exception e)
		{
		}

		// The emulator must be initialized before any view is bound to it. If initialization
		// fails, the activity finishes and nothing below runs.
		File datadir = _activity.getDir("data", Activity.MODE_PRIVATE);
		if (!initEmulator(datadir))
			_activity.finish();
		else
		{
			/*
			 * When started as the Bluetooth server or with the "console" extra,
			 * open the console layout and start the Bluetooth server service.
			 */
			if (_isServerBluetooth ||
					(_activity.getIntent() != null &&
					(_activity.getIntent().getBooleanExtra("console", false) ||
							(_activity.getIntent().getExtras() != null &&
									_activity.getIntent().getExtras().getBoolean("console")))))
			{

				Intent _intent = new Intent(_activity, BluetoothServerService.class);
				_activity.startService(_intent);

				_activity.setContentView(R.layout.gba_main_console);

				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
				{
					showErrorBluetooth();
				}
				// Wait for the service to be available, then register for its commands
				Thread t = new Thread()
				{
					@Override
					public void run()
					{
						// Polls once per second until the service started above has published its
						// instance, then registers this manager so onCommand receives its key
						// commands. An interrupt is logged and polling continues.
						while (BluetoothServerService.getInstance() == null)
						{
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						BluetoothServerService.getInstance().setCommandListener(GameBoidManager.this);
					}
				};
				t.start();
			} else
				_activity.setContentView(R.layout.gba_main);
			// The view lookup can return null, so setEmulator is guarded.
			emulatorView = (EmulatorView) _activity.findViewById(R.id.emulator);
			if (emulatorView != null)
			{
				emulatorView.setEmulator(emulator);
			}

			// Trackball takes the keyboard, so the keyboard must be built first.
			keyboard = new Keyboard(emulatorView, this);
			trackball = new Trackball(keyboard, this);

			// Without a keypad view, as in console mode, a standalone VirtualKeypad still gives
			// onCommand a non-null target for Bluetooth key commands.
			keypad = (EmulatorViewControl) _activity.findViewById(R.id.keypad);
			if (keypad != null)
				keypad_software = keypad.getVirtualKeypad();
			else
				// For console mode
				keypad_software = new VirtualKeypad(_activity);

			// Registering this listener routes every keypad change to onGameKeyChanged.
			keypad_software.setGameKeyListener(this);

			// For controls
			emulatorView.requestFocus();

			// Controllers surround the view only when a keypad exists and "stretchcontrol" is
			// false; with the default of true, null is passed.
			if (keypad != null && !getPreferences(Context.MODE_PRIVATE).
					getBoolean("stretchcontrol", true))
			{
				emulatorView.setSurroundControllers(keypad);
			}
			else
			{
				emulatorView.setSurroundControllers(null);
			}

			if (emulatorView != null)
			{
				// The same handler goes on the emulator view, the ad view and the keypad, so
				// whichever one holds focus feeds keys to the keyboard mapper.
				emulatorView.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(View view, int keyCode, KeyEvent event)
					{
						return keyboard != null ? keyboard.onKey(view, keyCode, event) : false;
					}
				});
			}

			View v = _activity.findViewById(R.principal.adview);
			if (v != null)
			{
				v.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(View view, int keyCode, KeyEvent event)
					{
						return keyboard != null ? keyboard.onKey(view, keyCode, event) : false;
					}
				});
			}

			if (keypad != null)
			{
				keypad.requestFocus();
				keypad.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(View view, int keyCode, KeyEvent event)
					{
						return keyboard != null ? keyboard.onKey(view, keyCode, event) : false;
					}
				});
				// Taking focus back whenever the keypad loses it keeps key events flowing to its
				// listener.
				keypad.setOnFocusChangeListener(new OnFocusChangeListener()
				{
					public void onFocusChange(View view, boolean hasFocus)
					{
						if (!hasFocus)
							keypad.requestFocus();
					}
				});
			}

			// Assets are copied into the private data dir only if absent; resetBios below depends
			// on g.bin being there.
			File gameConfigFile = new File(datadir, "game_config.txt");
			copyAsset(gameConfigFile);

			File biosGBAFile = new File(datadir, "g.bin");
			copyAsset(biosGBAFile);

			// Any change in this named file reloads all global settings through
			// onSharedPreferenceChanged.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			settings.registerOnSharedPreferenceChangeListener(this);

			loadGlobalSettings();


			// Loads the copied g.bin. On success, loadBIOS stores its path under "bios", and the
			// loadBIOS call below then reads that stored path back.
			resetBios(datadir);

			switchToView(R.id.game);

			// The ROM the intent names, as a launcher shortcut's does, is the one to play.
			if (_activity.getIntent() != null && _activity.getIntent().getData() != null)
				_activity.getSharedPreferences("files", Context.MODE_PRIVATE).edit()
						.putString("file", _activity.getIntent().getData().getPath()).commit();
			// With no stored path this yields "NoLocalFile", which is still passed to loadROM.
			String path = getROMFilePath();
			log("loading", path);

			loadBIOS(settings.getString("bios", null));

			String last = getLastGame();
			log("Last", last);
			// failPrompt is true, so a failed load shows the error dialog.
			loadROM(path, true);
			// Slot chosen for the first quickLoad, which onResume makes, read from "sav". After
			// that, quickLoad always falls back to slot 0.
			_quickLoadSlot = getROMSaveSlot();
		}
	}

	/**
	 * Never null: it returns the stored ROM path, or "NoLocalFile" when none is stored.
	 */
	public String getLastGame()
	{
		return getROMFilePath();
	}

	private void setLastGame(String game_path)
	{
	}

	/**
	 * Loads g.bin from the given dir as the BIOS and records it as the "bios" preference on
	 * success.
	 */
	private void resetBios(File datadir)
	{
		File biosGBAFile = new File(datadir, "g.bin");
		loadBIOS(biosGBAFile.getAbsolutePath());
	}

	private void resetBios()
	{
		File datadir = _activity.getDir("data", Activity.MODE_PRIVATE);
		resetBios(datadir);
	}

	private String getROMFilePath()
	{
		SharedPreferences settings = _activity.getSharedPreferences("files", Context.MODE_PRIVATE);
		return settings.getString("file", "NoLocalFile");
	}

	/**
	 * The slot is stored under "sav" in the "files" preferences and is 0 when unset; quickSave
	 * resets it to 0.
	 */
	private int getROMSaveSlot()
	{
		SharedPreferences settings = _activity.getSharedPreferences("files", Context.MODE_PRIVATE);
		return settings.getInt("sav", 0);
	}

	private void setROMSaveSlot(int slot)
	{
		SharedPreferences settings = _activity.getSharedPreferences("files", Context.MODE_PRIVATE);
		settings.edit().putInt("sav", slot).commit();
	}

	// ----- Android components ------------------------------------------------- //

	protected void onDestroy()
	{
		// State is saved even when the activity is not finishing. Teardown below runs only when it
		// really is finishing, so a configuration change keeps the static emulator and its thread.
		quickSave();

		if (_activity.isFinishing())
		{
			getPreferences(Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
			resumeRequested = 0;
			if (emulator != null)
			{
				emulator.cleanUp();
			}
			emulator = null;
			emuThread = null;
		}
	}

	protected void onPause()
	{
		quickSave();
		pauseEmulator();
	}

	/**
	 * Settings are reapplied and the view re-fetched before quickLoad, so the restored state
	 * renders on the current surface; setRenderSurface is given a 240 by 160 size.
	 */
	protected void onResume()
	{
		loadGlobalSettings();

		emulatorView = (EmulatorView) _activity.findViewById(R.id.emulator);
		if (emulatorView != null)
		{
			emulatorView.setEmulator(emulator);
			emulator.setRenderSurface(emulatorView, 240, 160);
		}
		quickLoad();
	}

	protected void onStop()
	{
		quickSave();
	}

	/**
	 * The ROM path is stored in the bundle as "currentGame", and a quick save is made.
	 */
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("currentGame", getLastGame());
		quickSave();
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			String currentGame = savedInstanceState.getString("currentGame");
		}
	}

	/**
	 * Returns null for unknown ids.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_QUIT_GAME:
				dialog = createQuitGameDialog();
				break;
			case DIALOG_LOAD_STATE:
				dialog = createLoadStateDialog();
				break;
			case DIALOG_SAVE_STATE:
				dialog = createSaveStateDialog();
				break;
			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	/**
	 * Each of the three dialogs pauses emulation while shown; choosing an entry or cancelling
	 * resumes it.
	 */
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case DIALOG_QUIT_GAME:
			case DIALOG_LOAD_STATE:
			case DIALOG_SAVE_STATE:
				pauseEmulator();
				break;
			default:
				break;
		}
	}

	private boolean _isServerBluetooth;

	/**
	 * Key releases skip the quick keys and back handling and go straight to the keyboard mapper.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return keyboard != null ? keyboard.onKey(emulatorView, keyCode, event) : false;
	}

	/**
	 * Order matters: the quick load and save keys win over back, and the keyboard mapper gets
	 * everything else. Back always shows the quit dialog, because getLastGame never returns null.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		if (keyCode == quickLoadKey)
		{
			quickLoad();
			result = true;
		}
		else if (keyCode == quickSaveKey)
		{
			quickSave();
			result = true;
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && getLastGame() != null)
		{
			_activity.showDialog(DIALOG_QUIT_GAME);
			result = true;
		}
		else
		{
			result = keyboard != null ? keyboard.onKey(emulatorView, keyCode, event) : false;
		}
		return result;
	}

	/**
	 * Platform-menu twin of onCreateOptionsMenu: the rotation item gets its check mark and check
	 * icon when the activity currently requests landscape.
	 */
	public boolean onCreateOptionsMenuBack(MenuInflater menuInflater, Menu menu)
	{
		menuInflater.inflate(R.menu.gba_main, menu);
		if (_activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			menu.findItem(R.id.menu_block_screen).setChecked(true);
			menu.findItem(R.id.menu_block_screen).setIcon(R.drawable.check);
		}
		else
		{
			menu.findItem(R.id.menu_block_screen).setChecked(false);
			menu.findItem(R.id.menu_block_screen).setIcon(R.drawable.uncheck);

		}
		return true;
	}

	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.MenuInflater menuInflater,
			com.actionbarsherlock.view.Menu menu)
	{
		menuInflater.inflate(R.menu.gba_main, menu);
		if (_activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
		{
			menu.findItem(R.id.menu_block_screen).setChecked(true);
			menu.findItem(R.id.menu_block_screen).setIcon(R.drawable.check);
		}
		else
		{
			menu.findItem(R.id.menu_block_screen).setChecked(false);
			menu.findItem(R.id.menu_block_screen).setIcon(R.drawable.uncheck);
		}
		return true;
	}

	/**
	 * Platform-menu twin of onOptionsMenuClosed.
	 */
	public void onOptionsMenuClosedBack(Menu menu)
	{
		if (isMenuShowing)
		{
			isMenuShowing = false;
			resumeEmulator();
		}
	}


	public void onOptionsMenuClosed(com.actionbarsherlock.view.Menu menu)
	{
		if (isMenuShowing)
		{
			isMenuShowing = false;
			resumeEmulator();
		}
	}

	/**
	 * Toggles orientation lock from _orientationLocked, which is tracked separately from the menu
	 * item's checked state. Ids not listed in the switch return false.
	 */
	public boolean checkItem(int item)
	{
		boolean result = true;

		if (item == R.id.menu_block_screen)
		{
			_orientationLocked = !_orientationLocked;
			if (_orientationLocked)
				_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else
				_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		}
		if (isMenuShowing)
		{
			isMenuShowing = false;
			resumeEmulator();
		}

		// Each action runs after the menu flag is cleared and the emulator resumed; menu_close
		// unloads the ROM but leaves the activity open.
		switch (item)
		{
			case R.id.menu_load_state:
				_activity.showDialog(DIALOG_LOAD_STATE);
				break;
			case R.id.menu_save_state:
				_activity.showDialog(DIALOG_SAVE_STATE);
				break;
			case R.id.menu_settings:
				_activity.startActivityForResult(new Intent(_activity, GamePreferences.class),
						REQUEST_SETTINGS);
				break;
			case R.id.menu_reset:
				emulator.reset();
				break;
			case R.id.menu_screenshot:
				onScreenshot();
				break;
			case R.id.menu_close:
				unloadROM();
				break;
			case R.id.menu_quit:
				_activity.finish();
				break;
			default:
				return false;
		}

		return result;
	}

	/**
	 * The rotation item flips its own checked state and icon, then sets the orientation from the
	 * new state; for example, an unchecked item becomes checked and landscape is requested. All
	 * other ids go to checkItem.
	 */
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;

		if (item.getItemId() == R.id.menu_block_screen)
		{
			if (item != null)
			{
				if (item.isChecked())
				{
					item.setIcon(R.drawable.uncheck);
				}
				else
				{
					item.setIcon(R.drawable.check);
				}
				item.setChecked(!item.isChecked());
			}

			if(item.isChecked())
				_activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			else
				_activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else
		{
			result = checkItem(item.getItemId());
		}
		return result;
	}

	/**
	 * Platform-menu twin of onOptionsItemSelected, with identical logic.
	 */
	public boolean onOptionsItemSelectedBack(MenuItem item)
	{
		boolean result = true;

		if (item.getItemId() == R.id.menu_block_screen)
		{
			if (item != null)
			{
				if (item.isChecked())
				{
					item.setIcon(R.drawable.uncheck);
				}
				else
				{
					item.setIcon(R.drawable.check);
				}
				item.setChecked(!item.isChecked());
			}

			if(item.isChecked())
				_activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
			else
				_activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else
		{
			result = checkItem(item.getItemId());
		}
		return result;
	}

	/**
	 * Builds seven entries in display order, each pairing a menu id with its label and icon, so a
	 * selection can be handed to checkItem by id.
	 */
	public ArrayList<Items> getMenuItems()
	{
		ArrayList<Items> item = new ArrayList<Items>();
		item.add(
				new Items(
						R.id.menu_load_state, _activity.getString(R.string.gba_load_state),
						R.drawable.ic_menu_open
				)
		);
		item.add(
				new Items(
						R.id.menu_save_state, _activity.getString(R.string.gba_save_state),
						R.drawable.ic_menu_open
				)
		);
		item.add(
				new Items(
						R.id.menu_settings, _activity.getString(R.string.gba_settings),
						android.R.drawable.ic_menu_preferences
				)
		);
		item.add(
				new Items(R.id.menu_block_screen,
						_activity.getString(R.string.prevent_screen_rotate),
						R.drawable.landscape
				)
		);
		item.add(
				new Items(
						R.id.menu_screenshot, _activity.getString(R.string.screenshot),
						android.R.drawable.ic_menu_camera
				)
		);
		item.add(
				new Items(
						R.id.menu_reset, _activity.getString(R.string.gba_reset),
						R.drawable.ic_menu_refresh
				)
		);
		item.add(
				new Items(
						R.id.menu_quit, _activity.getString(R.string.gba_close),
						android.R.drawable.ic_menu_close_clear_cancel
				)
		);
		return item;
	}

	/**
	 * Collects the current state bit mask from each input source and sends one combined mask to
	 * the emulator.
	 */
	public void onGameKeyChanged()
	{
		int states = 0;
		if (keyboard != null)
		{
			states |= keyboard.getKeyStates();
		}
		if (keypad_software != null)
		{
			states |= keypad_software.getKeyStates();
		}
		if (trackball != null)
		{
			// process trackball after direction keys
			if ((states & GAMEPAD_DIRECTION) != 0)
			{
				trackball.reset();
			}
			else
			{
				states |= trackball.getKeyStates();
			}
		}
		// Opposite directions pressed together cancel each other
		if ((states & GAMEPAD_LEFT_RIGHT) == GAMEPAD_LEFT_RIGHT)
		{
			states &= ~GAMEPAD_LEFT_RIGHT;
		}
		if ((states & GAMEPAD_UP_DOWN) == GAMEPAD_UP_DOWN)
		{
			states &= ~GAMEPAD_UP_DOWN;
		}
		if (emulator != null)
			emulator.setKeyStates(states);
	}

	public void onCancel(DialogInterface dialog)
	{
		resumeEmulator();
	}

	/**
	 * Reuses a surviving emulator and starts a run thread only if none exists. Otherwise it
	 * initializes a new one with the "rompak_mega" value (default 40), the app lib dir and
	 * datadir. Returns false only when initialize fails.
	 */
	private boolean initEmulator(File datadir)
	{
		boolean result;
		if (emulator != null)
		{
			if (emuThread == null)
			{
				emuThread = new Thread()
				{
					public void run()
					{
						emulator.run();
					}
				};
				emuThread.start();
			}
			result = true;
		}
		else
		{
			// The lib path is built from the package name rather than queried from the platform.
			String libdir = "/data/data/" + _activity.getPackageName() + "/lib";
			emulator = getEmulator();
			log("initializing emulator", "" + getPreferences(Context.MODE_PRIVATE).getInt("rompak_mega", 40));
			if (!emulator.initialize(
							getPreferences(Context.MODE_PRIVATE).getInt("rompak_mega", 40),
							libdir, datadir.getAbsolutePath()
					)
					)
			{
				result = false;
			}
			else
			{
				if (emuThread == null)
				{
					emuThread = new Thread()
					{
						public void run()
						{
							emulator.run();
						}
					};
					emuThread.start();
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Clears every input source and pushes the resulting mask before resuming, so a key held while
	 * pausing is not left pressed.
	 */
	private void resumeEmulator()
	{
		if (keyboard != null)
			keyboard.reset();
		if (keypad_software != null)
			keypad_software.reset();
		if (trackball != null)
			trackball.reset();
		onGameKeyChanged();
		emulator.resume();
	}

	private void pauseEmulator()
	{
		if (emulator != null)
			emulator.pause();
	}

	/**
	 * The file is named by the current time in milliseconds plus ".png", inside a "screenshot" dir
	 * on external storage. Nothing is captured if that dir is missing and cannot be made.
	 */
	private void onScreenshot()
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "screenshot");
		if (dir.exists() || dir.mkdir())
		{
			String name = Long.toString(System.currentTimeMillis()) + ".png";
			File file = new File(dir, name);
			onScreenshot(file.getAbsolutePath(), true);
		}
	}

	/**
	 * Capture is asynchronous: the receiver writes the file on the view's next refresh.
	 */
	private void onScreenshot(String to_file, boolean show)
	{
		File file = new File(to_file);
		ScreenShotReceiver screenshotreceiver = new ScreenShotReceiver(file, show);
		emulatorView.waitingScreenShotNextRefresh(screenshotreceiver);
	}

	/**
	 * One-shot callback that writes the refreshed frame as a PNG to its path, optionally shows a
	 * toast, and registers the file with the media scanner.
	 */
	private class ScreenShotReceiver implements EmulatorViewCallback
	{
		private final File _path;
		private final boolean _show;

		public ScreenShotReceiver(File path, boolean show)
		{
			_path = path;
			_show = show;
		}

		public void onScreenRefresh(Bitmap bitmap)
		{
			FileOutputStream out = null;
			try
			{
				out = new FileOutputStream(_path);
				// The bitmap is recycled right after compression, so it must not be used
				// afterwards.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				bitmap.recycle();

				if (_show)
				{
					// The toast is posted to the UI thread, so it works whatever thread delivers
					// the refresh.
					_activity.runOnUiThread(
							new Runnable() {
								public void run() {
									Toast.makeText(_activity, R.string.screenshot_saved,
											Toast.LENGTH_SHORT).show();
								}
							}
					);
				}

				// add the file to the media scanner so it shows up in the gallery
				if (_media_scanner == null && _activity != null) {
					// The scanner is created on first use and kept in the outer manager's field
					// for later screenshots.
					_media_scanner = new MediaScanner(_activity);
				}

				if (_media_scanner != null)
					_media_scanner.scanFile(_path.getAbsolutePath(), "image/png");
			}
			catch (IOException e)
			{
			}
			finally
			{
				try
				{
					if (out != null)
					{
						out.close();
					}
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * Copies the asset that shares the file's name into that file, 8 KB at a time, but only when
	 * the file does not exist yet, so an existing copy is never replaced. Returns false on any
	 * exception.
	 */
	private boolean copyAsset(File file)
	{
		boolean result = true;

		if (!file.exists())
		{
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = _activity.getAssets().open(file.getName());
				out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = false;
			}
			finally
			{
				try
				{
					if (out != null)
					{
						out.close();
					}
					if (in != null)
					{
						in.close();
					}
				}
				catch (IOException e)
				{
				}
			}
		}
		return result;
	}

	/**
	 * "original" maps to 0, "proportional" to 1, and any other string to 2.
	 */
	private static int getScalingMode(String mode)
	{
		return mode.equals("original") ?
				0
				:
				mode.equals("proportional") ?
						1 : 2;
	}

	/**
	 * Writes "lastGame" to the named preferences, while getLastGame reads the "files" preferences
	 * instead.
	 */
	private void saveLastRunningGame(String game)
	{
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		editor.putString("lastGame", game);
		editor.commit();
	}

	/**
	 * Pauses first so options change while emulation is stopped, then applies frame skip, sound,
	 * trackball, keypad visibility, scaling and the key map from the default preferences, and
	 * resumes at the end. Runs on every onResume and on every change to the watched preferences.
	 */
	private void loadGlobalSettings()
	{
		pauseEmulator();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_activity);

		if (emulator != null)
		{
			emulator.setOption("autoFrameSkip", settings.getBoolean("autoFrameSkip", true));
			emulator.setOption(
					"maxFrameSkips", Integer.toString(settings.getInt("maxFrameSkips", 2))
			);
			emulator.setOption("soundEnabled", settings.getBoolean("soundEnabled", true));
		}

		if (trackball != null)
			trackball.setEnabled(settings.getBoolean("enableTrackball", false));
		if (keypad != null)
			keypad.setVisibility(
					settings.getBoolean(
							"enableVirtualKeypad", GamePreferences.getDefaultVirtualKeypadEnabled(
									_activity
							)
					) ?
							View.VISIBLE : View.GONE
			);
		if (emulatorView != null)
		{
			emulatorView.setScalingMode(
					getScalingMode(
							settings.getString(
									"scalingMode",
									"proportional"
							)
					)
			);
		}

		int[] gameKeys = GamePreferences.gameKeys;
		String[] prefKeys = GamePreferences.keyPrefKeys;
		int[] defaultKeys = GamePreferences.getDefaultKeys(_activity);

		if (keyboard != null)
		{
			// The map is cleared and rebuilt so removed bindings do not linger; gameKeys,
			// keyPrefKeys and the defaults are indexed in step.
			keyboard.clearKeyMap();
			for (int i = 0; i < prefKeys.length; i++)
			{
				keyboard.mapKey(gameKeys[i], settings.getInt(prefKeys[i], defaultKeys[i]));
			}
		}

		quickLoadKey =
				settings.getInt("quickLoad", 0);
		quickSaveKey =
				settings.getInt("quickSave", 0);

		resumeEmulator();
	}

	private int _quickLoadSlot;

	private void switchToView(int id)
	{
	}

	private Dialog createLoadStateDialog()
	{
		// The clicked row index is the slot number, from 0 to 9.
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				loadGameState(which);
				resumeEmulator();
			}
		};

		return new AlertDialog.Builder(_activity).
				setTitle(R.string.gba_load_state_title).
				setAdapter(new SelectAdapter(), l).
				setOnCancelListener(this).
				create();
	}

	/**
	 * Ten rows, one per save slot. Each shows the slot number, marked "(Auto)" for slot 0 because
	 * quickSave uses it, plus the slot's screenshot if one exists.
	 */
	private class SelectAdapter extends BaseAdapter
	{
		public SelectAdapter()
		{
		}

		public int getCount()
		{
			return 10;
		}

		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh row is inflated each time; convertView is not reused.
			View v = _activity.getLayoutInflater().inflate(R.layout.select_state_item, null);


			TextView tv = (TextView) v.findViewById(R.state.name);
			if (position == 0)
				tv.setText(" " + position + " (Auto)");
			else
				tv.setText(" " + position);

			String img = loadGameStatePng(position);
			if (img != null)
			{
				ImageView image = (ImageView) v.findViewById(R.state.screen);
				Bitmap imagebmp = BitmapFactory.decodeFile(img);
				image.setImageBitmap(imagebmp);
			}
			return v;
		}
	}


	private Dialog createSaveStateDialog()
	{
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The slot is saved with a thumbnail, then emulation resumes.
				saveGameState(which, true);
				resumeEmulator();
			}
		};

		return new AlertDialog.Builder(_activity).
				setTitle(R.string.gba_save_state_title).
				setAdapter(new SelectAdapter(), l).
				setOnCancelListener(this).
				create();
	}

	private Dialog createQuitGameDialog()
	{
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Option 1 quick-saves and records the game, then falls through to quit; option 2
				// quits; any other option resumes play.
				switch (which)
				{
					case 1: // save state, then quit
						quickSave();
						saveLastRunningGame(getLastGame());
					case 2: // quit
						_activity.finish();
						break;
					default: // back to the game
						resumeEmulator();
						break;
				}
			}
		};
		return new AlertDialog.Builder(_activity).
				setTitle(R.string.gba_quit_game_title).
				setItems(R.array.gba_exit_game_options, l).
				setOnCancelListener(this).
				create();
	}

	String biosFileName = "";
	String romFileName = "";

	/**
	 * Records the name even on failure, but persists it under "bios" only when the emulator
	 * accepts it. A null name returns false without calling the emulator.
	 */
	private boolean loadBIOS(String name)
	{
		boolean result = false;
		biosFileName = name;
		log("begin loadBios", "" + name);
		if (name != null && emulator.loadBIOS(name))
		{
			SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
			editor.putString("bios", biosFileName);
			editor.commit();
			result = true;
		}
		return result;
	}

	private boolean loadROM(String fname)
	{
		return loadROM(fname, true);
	}

	private boolean loadROM(String fname, boolean failPrompt)
	{
		boolean result = false;
		// The previous ROM is unloaded before the new one is tried.
		unloadROM();
		romFileName = fname;
		boolean load = emulator.loadROM(fname);
		// Parsed as (load && code >= 0) || !failPrompt, so with failPrompt false the load counts
		// as success whatever the emulator returned.
		if (load && emulator.getErrorCode() >= 0 || !failPrompt)
		{
			log("loadRom", "" + emulator.getErrorCode());
			saveLastRunningGame(fname);
			setLastGame(fname);
			switchToView(R.id.game);
			result = true;
		}
		else
		{
			Toast.makeText(_activity, R.string.gba_load_rom_failed, Toast.LENGTH_SHORT).show();
			Toast.makeText(_activity, "Loading : " + romFileName, Toast.LENGTH_SHORT).show();
			// In the failure dialog, the send button files a report of type 1 and the quit button
			// finishes the activity.
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							sendReport(1);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							_activity.finish();
							break;
					}
				}
			};
			int message;
			// Error codes map to messages as follows: -3 to code 3, -2 to code 1, -1 to code 2,
			// and anything else to code 0.
			switch (emulator.getErrorCode())
			{
				case -3:
					message = R.string.gba_error_code_3;
					break;
				case -2:
					message = R.string.gba_error_code_1;
					break;
				case -1:
					message = R.string.gba_error_code_2;
					break;
				default:
					message = R.string.gba_error_code_0;
					break;
			}
			new AlertDialog.Builder(_activity).
					setCancelable(false).
					setTitle(R.string.gba_load_failed).
					setMessage(message).
					setPositiveButton(R.string.gba_load_failed_send, l).
					setNegativeButton(R.string.gba_quit, l).
					show();
			log("loadRom", "" + emulator.getErrorCode());
		}
		return result;
	}

	/**
	 * Attaches the emulator's error code, or 0 when no emulator exists, along with the stored ROM
	 * path.
	 */
	private void sendReport(int type)
	{
		int error = 0;

		if (emulator != null)
		{
			error = emulator.getErrorCode();
		}

		ReportHelper.sendReport(_activity, type, _activity.getClass(), getROMFilePath(), error);
	}

	private void unloadROM()
	{
		if (getLastGame() != null)
			emulator.unloadROM();
	}

	/**
	 * Queues a screenshot to the state file name plus ".png" before saving, so the slot picker can
	 * show a thumbnail; the image is written on the next refresh.
	 */
	private void saveGameState(int slot, boolean screen)
	{
		if (emulator != null)
		{
			String fname = getGameStateFile(getLastGame(), slot);
			if (fname != null)
			{
				onScreenshot(fname + ".png", false);
			}
			emulator.saveState(fname);
		}
	}

	/**
	 * Loads only if the state file exists and an emulator is present.
	 */
	private void loadGameState(int slot)
	{
		String fname = getGameStateFile(getLastGame(), slot);
		if (fname != null)
		{
			if (new File(fname).exists() && emulator != null)
				emulator.loadState(fname);
		}
	}

	/**
	 * For the state file "/x/game.ss3", no ".gba" is found, so the result is "/x/game.ss3.png"
	 * when that file exists, the same name saveGameState writes.
	 */
	private String loadGameStatePng(int slot)
	{
		String fname = getGameStateFile(getLastGame(), slot);
		if (fname.lastIndexOf(".gba") > 0)
		{
			fname = fname.substring(0, fname.lastIndexOf(".gba"));
		}
		log("loadGameState", fname + ".png");
		return new File(fname + ".png").exists() ? fname + ".png" : null;
	}

	/**
	 * Always saves to slot 0 and resets "sav" to 0.
	 */
	private void quickSave()
	{
		log("quickSave", "" + 0);
		saveGameState(0, true);
		setROMSaveSlot(0);
	}

	/**
	 * The first call after onCreate uses the slot read from "sav"; every later call uses slot 0.
	 */
	private void quickLoad()
	{
		log("quickLoad", "" + _quickLoadSlot);
		loadGameState(_quickLoadSlot);
		_quickLoadSlot = 0;
	}

	/**
	 * Replaces the text after the last dot with ".ss" plus the slot; for example, "/roms/game.gba"
	 * with slot 2 gives "/roms/game.ss2". A path without a dot just gets the suffix appended.
	 */
	private static String getGameStateFile(String lastGame, int slot)
	{
		String result = null;
		if (lastGame != null)
		{
			int i = lastGame.lastIndexOf('.');
			if (i >= 0)
			{
				lastGame = lastGame.substring(0, i);
			}
			result = lastGame + ".ss" + slot;
		}
		return result;
	}

	/**
	 * Shows a non-cancelable message whose only button just dismisses the dialog.
	 */
	public void showErrorBluetooth()
	{
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		};

		new AlertDialog.Builder(_activity).
				setCancelable(false).
				setTitle(R.string.gba_console_bluetooth_error_title).
				setMessage(R.string.gba_console_bluetooth_error_message).
				setPositiveButton(R.string.gba_quit, l).
				show();
	}

	/**
	 * Each Bluetooth command and its state are handed to the virtual keypad's client key handler.
	 */
	public void onCommand(int command, int state)
	{
		keypad_software.onKeyFromClient(null, command, state);
	}

	/**
	 * The toast is posted to the UI thread, so this callback can be invoked from any thread.
	 */
	public void onBluetoothState(final BluetoothState state)
	{
		_activity.runOnUiThread(
				new Runnable()
				{
					public void run()
					{
						Toast.makeText(
								_activity, BluetoothStateHelper.getResourceFromBluetoothStateServer(
										state
								), Toast.LENGTH_LONG
						).show();
					}
				}
		);
	}

	/**
	 * Any key change reloads every setting, not just the one that changed.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		loadGlobalSettings();
	}
}

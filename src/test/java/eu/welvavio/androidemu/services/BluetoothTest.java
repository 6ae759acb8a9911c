/*
 * Drives the Bluetooth console and the Bluetooth remote through Robolectric's Bluetooth shadows.
 * playConsole stores a ROM as the last game, selects the console menu item, taps the ROM's row and
 * builds the player from the intent the chooser started. The server test writes commands as pairs
 * of ints into the socket's feeder: a key bit, then 1 for press or 0 for release. The remote test
 * reads the same pairs back from the socket's sink. The service and the game's manager work on
 * their own threads, so waitFor polls each expected state while draining the main looper.
 */
package eu.welvavio.androidemu.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.*;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import eu.welvavio.androidemu.gbcdroid.MainActivity;
import eu.welvavio.game.gameba.Emulator;
import eu.welvavio.game.gameba.activities.GameBoidFragmentActivity;
import eu.welvavio.game.gameba.activities.GameBoidManager;
import eu.welvavio.src.game.R;
import java.io.*;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * Bluetooth console and remote (issue 7), through the file chooser's menu and Robolectric's
 * Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	@Test
	public void consoleStartsPlayerAndServer() throws Exception {
		// Bluetooth starts enabled, so the console starts without the error dialog. The second
		// half disables it to bring that dialog up.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		GameBoidFragmentActivity game = playConsole();
		assertTrue(game.getIntent().getBooleanExtra("console", false));
		assertNotNull(game.findViewById(R.id.emulator));
		assertNull(game.findViewById(R.id.keypad));
		// Robolectric only records startService calls, so the console game is checked by the
		// intent it sent.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BluetoothServerService.class.getName(), service.getComponent().getClassName());
		String title = game.getString(R.string.gba_console_bluetooth_error_title);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may be null or a different one, so this only fails if the Bluetooth
		// error dialog is the one showing.
		assertFalse(d != null && d.isShowing() && title.equals(shadowOf(d).getTitle()));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		game = playConsole();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(title, shadowOf(d).getTitle());
		assertEquals(game.getString(R.string.gba_console_bluetooth_error_message), shadowOf(d).getMessage());
		// The positive button closes the dialog and the game keeps running.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		assertFalse(game.isFinishing());
		// The server's thread ends with Bluetooth off: the service stops, and the next game starts it anew.
		ServiceController<BluetoothServerService> failed = Robolectric.buildService(BluetoothServerService.class).create();
		waitFor(() -> shadowOf(failed.get()).isStoppedBySelf());
		failed.destroy();
	}

	@Test
	public void remoteCommandsPressKeys() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		GameBoidFragmentActivity game = playConsole();
		ServiceController<BluetoothServerService> sc = Robolectric.buildService(BluetoothServerService.class).create();
		BluetoothServerService service = sc.get();
		// The manager's thread finds the service within a second and registers itself.
		waitFor(() -> ReflectionHelpers.getField(service, "_listener") != null
				&& ReflectionHelpers.getField(service, "_serverSocket") != null);
		// deviceConnected gives the pending accept a socket for the given device and returns that
		// same socket to the test.
		BluetoothServerSocket server = ReflectionHelpers.getField(service, "_serverSocket");
		BluetoothSocket socket = ((ShadowBluetoothServerSocket) Shadow.extract(server))
				.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
		waitFor(() -> ShadowToast.showedToast(game.getString(R.string.bluetooth_state_connected)));
		// Bytes written to the feeder are what the service reads from the socket, as if the remote
		// had sent them.
		DataOutputStream out = new DataOutputStream(((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder());
		// DataOutputStream writes each int as 4 big-endian bytes, so one command is 8 bytes: the
		// key bit, then 1 to press.
		out.writeInt(Emulator.GAMEPAD_A);
		out.writeInt(1);
		out.flush();
		// Equality with GAMEPAD_A alone means the command set no other key bit.
		waitFor(() -> GameBoidManager.getEmulator().getKeyStates() == Emulator.GAMEPAD_A);
		out.writeInt(Emulator.GAMEPAD_A);
		out.writeInt(0);
		out.flush();
		waitFor(() -> GameBoidManager.getEmulator().getKeyStates() == 0);
		// Closing the feeder ends the service's input stream, which the service treats as the
		// remote leaving.
		out.close();
		// It listens again after the remote goes.
		waitFor(() -> game.getString(R.string.bluetooth_state_listening).equals(ShadowToast.getTextOfLatestToast()));
		// The disconnected toast must already have appeared when the toast goes back to listening.
		assertTrue(ShadowToast.showedToast(game.getString(R.string.bluetooth_state_disconnected)));
		sc.destroy();
	}

	@Test
	public void remoteSendsPadPresses() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Console");
		// With one bonded device, the device list has exactly one row.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_bluetooth_remote);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ConnectedDevice.class.getName(), intent.getComponent().getClassName());
		ConnectedDevice remote = Robolectric.buildActivity(ConnectedDevice.class, intent).setup().get();
		ListView list = remote.findViewById(R.id.bluetooth_devices);
		assertEquals(1, list.getCount());
		assertTrue(list.getItemAtPosition(0).toString().startsWith("Console"));
		// Clicking the row connects. The pad is then awaited until it is visible and laid out,
		// because a zero width would put the touch off the pad.
		list.performItemClick(null, 0, 0);
		View pad = remote.findViewById(R.id.bluetooth_pad);
		waitFor(() -> pad.getVisibility() == View.VISIBLE && pad.getWidth() > 0);
		// The A button's centre, as EmulatorViewControl lays it out.
		float u = Math.min(pad.getWidth(), pad.getHeight()) / 8f;
		// For an 800 by 480 pad, u is 60, which gives x = 800 - 84 = 716 and y = 480 - 168 = 312.
		float x = pad.getWidth() - 1.4f * u, y = pad.getHeight() - 2.8f * u;
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		// The commands the remote wrote are read from the output sink of a socket for the same
		// device and SERVICE_UUID.
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothServerService.SERVICE_UUID);
		InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
		// 16 bytes is two commands of two 4-byte ints each: the press and the release.
		waitFor(() -> available(sink) >= 16);
		DataInputStream in = new DataInputStream(sink);
		// The press comes first, then the release of the same key.
		for (int value : new int[] {Emulator.GAMEPAD_A, 1, Emulator.GAMEPAD_A, 0})
			assertEquals(value, in.readInt());
	}

	/** Checks "Bluetooth console" in the file chooser's menu and picks a new GBA ROM in its list. */
	private static GameBoidFragmentActivity playConsole() throws Exception {
		// A new directory per call, named with nanoTime, keeps calls apart so each starts from an
		// empty folder.
		File dir = new File(Environment.getExternalStorageDirectory(), "bt" + System.nanoTime());
		dir.mkdirs();
		File rom = new File(dir, "game.gba");
		try (FileOutputStream out = new FileOutputStream(rom)) {
			out.write(new byte[] {1, 2, 3, 4});
		}
		// commit() writes the value synchronously, so it is stored before MainActivity is built
		// below.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
				.putString("lastGame", rom.getPath()).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(main);
		// The options menu is created on a RoboMenu by hand, so the console item can be selected
		// on it like a user tap.
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.menu_bluetooth_console));
		ListView list = main.findViewById(R.id.liste);
		// Only the row whose item equals the ROM's file name is clicked, which starts the player.
		for (int i = 0; i < list.getCount(); i++)
			if (rom.getName().equals(list.getItemAtPosition(i)))
				list.getAdapter().getView(i, null, list).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(GameBoidFragmentActivity.class, intent).setup().get();
	}

	private static int available(InputStream in) {
		try {
			return in.available();
		} catch (IOException e) {
			// An IOException gives -1, so the waitFor condition stays false instead of throwing.
			return -1;
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The loop runs at most 500 polls 10 ms apart, about 5 seconds. Each poll idles the main
		// looper so posted toasts and view updates run. The final assert turns a timeout into a
		// test failure.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}
}

package eu.welvavio.androidemu.services;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.welvavio.game.gameba.EmulatorViewControl;
import eu.welvavio.game.gameba.VirtualKeypad;
import eu.welvavio.game.gameba.nonem.input.GameKeyListener;
import eu.welvavio.src.game.R;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The Bluetooth remote: lists the paired devices, connects to the console's BluetoothServerService
 * on the chosen one, then shows the on-screen pad and sends each key press and release as a
 * (key bit, 1 or 0) int pair.
 */
public class ConnectedDevice extends Activity implements AdapterView.OnItemClickListener, GameKeyListener {

	private final ArrayList<BluetoothDevice> _devices = new ArrayList<BluetoothDevice>();
	private ListView _list;
	private EmulatorViewControl _pad;
	private TextView _message;
	private volatile BluetoothSocket _socket;
	private DataOutputStream _output;
	private VirtualKeypad _keypad;
	private int _keyStates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connected_device);
		_list = (ListView) findViewById(R.id.bluetooth_devices);
		_pad = (EmulatorViewControl) findViewById(R.id.bluetooth_pad);
		_message = (TextView) findViewById(R.id.bluetooth_message);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			showMessage(R.string.bluetooth_remote_off);
			return;
		}
		_devices.addAll(adapter.getBondedDevices());
		ArrayList<String> names = new ArrayList<String>();
		for (BluetoothDevice device : _devices)
			names.add(device.getName() + "\n" + device.getAddress());
		_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		_list.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_socket != null) {
			try {
				_socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Connects to the chosen device on a background thread.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final BluetoothDevice device = _devices.get(position);
		new Thread() {
			@Override
			public void run() {
				try {
					_socket = device.createRfcommSocketToServiceRecord(BluetoothServerService.SERVICE_UUID);
					_socket.connect();
					final DataOutputStream output = new DataOutputStream(_socket.getOutputStream());
					runOnUiThread(new Runnable() {
						public void run() {
							showPad(output);
						}
					});
				} catch (IOException e) {
					runOnUiThread(new Runnable() {
						public void run() {
							showMessage(R.string.bluetooth_remote_connection_failed);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Sends one pair for each key bit that changed since the last call.
	 */
	public void onGameKeyChanged() {
		int states = _keypad.getKeyStates();
		int changed = states ^ _keyStates;
		_keyStates = states;
		try {
			while (changed != 0) {
				int bit = Integer.lowestOneBit(changed);
				_output.writeInt(bit);
				_output.writeInt((states & bit) != 0 ? 1 : 0);
				changed &= ~bit;
			}
			_output.flush();
		} catch (IOException e) {
			showMessage(R.string.bluetooth_remote_connection_failed);
		}
	}

	private void showPad(DataOutputStream output) {
		_output = output;
		_keypad = _pad.getVirtualKeypad();
		_keyStates = _keypad.getKeyStates();
		_keypad.setGameKeyListener(this);
		_list.setVisibility(View.GONE);
		_message.setVisibility(View.GONE);
		_pad.setVisibility(View.VISIBLE);
	}

	private void showMessage(int message) {
		_message.setText(message);
		_message.setVisibility(View.VISIBLE);
	}
}

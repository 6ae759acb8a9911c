package eu.welvavio.androidemu.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The console's side of the Bluetooth remote: a background thread listens on an RFCOMM server
 * socket, reads (command, state) int pairs from one remote at a time and hands them to the
 * command listener, then listens again once the remote goes.
 */
public class BluetoothServerService extends Service {

	/**
	 * The service record ConnectedDevice connects to.
	 */
	public static final UUID SERVICE_UUID = UUID.fromString("32e1d8e8-ad36-4612-9b1f-5a9b9e4ad745");
	private static final String SERVICE_NAME = "GameBoid";

	private static BluetoothServerService _instance;

	private volatile CommandListener _listener;
	private volatile boolean _running;
	private volatile BluetoothServerSocket _serverSocket;
	private volatile BluetoothSocket _socket;
	private Thread _thread;

	public static BluetoothServerService getInstance() {
		return _instance;
	}

	public void setCommandListener(CommandListener listener) {
		_listener = listener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
		_running = true;
		_thread = new Thread() {
			@Override
			public void run() {
				listen();
				// Once the thread ends the service goes too, so the next start listens anew.
				stopSelf();
			}
		};
		_thread.start();
	}

	@Override
	public void onDestroy() {
		_running = false;
		_instance = null;
		close(_socket);
		close(_serverSocket);
		_thread.interrupt();
		super.onDestroy();
	}

	/**
	 * Runs on the background thread until onDestroy or a socket failure.
	 */
	private void listen() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			notifyState(BluetoothState.ERROR);
			return;
		}
		try {
			_serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SERVICE_UUID);
			while (_running) {
				notifyState(BluetoothState.LISTENING);
				_socket = _serverSocket.accept();
				notifyState(BluetoothState.CONNECTED);
				readCommands(_socket);
				close(_socket);
				notifyState(BluetoothState.DISCONNECTED);
			}
		} catch (IOException e) {
			if (_running)
				notifyState(BluetoothState.ERROR);
		} finally {
			close(_serverSocket);
		}
	}

	/**
	 * Returns when the remote goes (end of stream or a read error).
	 */
	private void readCommands(BluetoothSocket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				int command = in.readInt();
				int state = in.readInt();
				CommandListener listener = _listener;
				if (listener != null)
					listener.onCommand(command, state);
			}
		} catch (IOException e) {
		}
	}

	private void notifyState(BluetoothState state) {
		CommandListener listener = _listener;
		if (listener != null)
			listener.onBluetoothState(state);
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}
}

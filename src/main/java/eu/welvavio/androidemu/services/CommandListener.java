package eu.welvavio.androidemu.services;

/**
 * Receives what the Bluetooth server reads from a remote, and the server's state changes.
 */
public interface CommandListener {
	void onCommand(int command, int state);

	void onBluetoothState(BluetoothState state);
}

package eu.welvavio.androidemu.services;

/**
 * The states of the Bluetooth server.
 */
public enum BluetoothState {
	LISTENING,
	CONNECTED,
	DISCONNECTED,
	ERROR,
}

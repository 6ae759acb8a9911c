package eu.welvavio.androidemu.services;

import eu.welvavio.src.game.R;

/**
 * Maps the Bluetooth server's states to the strings shown to the user.
 */
public class BluetoothStateHelper {

	public static int getResourceFromBluetoothStateServer(BluetoothState state) {
		int result;
		switch (state) {
		case LISTENING:
			result = R.string.bluetooth_state_listening;
			break;
		case CONNECTED:
			result = R.string.bluetooth_state_connected;
			break;
		case DISCONNECTED:
			result = R.string.bluetooth_state_disconnected;
			break;
		default:
			result = R.string.bluetooth_state_error;
			break;
		}
		return result;
	}
}

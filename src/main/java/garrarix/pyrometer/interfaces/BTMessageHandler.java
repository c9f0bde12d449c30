package garrarix.pyrometer.interfaces;

import android.os.Message;

/**
 * The BTMessageHandler interface establishes a method to handle Bluetooth {@link Message} objects.
 *
 */
public interface BTMessageHandler {

	/**
	 * Receives a Bluetooth message. These messages follow the Handler message convention,
	 * containing an int identifier and int(s) and object for data.
	 *
	 * @param msg A {@link Message} object that contains status and data information.
	 */
	void HandleBTMessage(Message msg);
}

/*
 * Declares the commands a device parser offers and the ParserHandler callbacks through which it
 * reports packets, errors and messages.
 */
package garrarix.parsing.interfaces;

import garrarix.parsing.packets.Packet;

public interface Parser {

	interface ParserHandler {
		void reportBack(Packet packet);
		void onException(Exception ex);
		void onMessage(String msg);
	}

	void sendHeartbeat();

	void firmwareVersionRequest();

	void sendStatus(byte[] status);

	void calibrateFreeze();

	void calibrateBoil();

	void abortCalibration();

	void startParsing();

	void stopParsing();
}

package garrarix.librarybtproject.bluetooth;

import java.util.UUID;

/**
 * Shared library settings; SPP_UUID is the standard Serial Port Profile service UUID.
 */
public interface Constants {

    // SPP UUID service 
    UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Logging tag
    String LOG_TAG = "BluetoothLib";

    // Bluetooth timeout
    int BLUETOOTH_TIMEOUT = 10 * 1000;
}

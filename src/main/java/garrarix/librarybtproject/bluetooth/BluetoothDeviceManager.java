/*
 * Reports and exposes the device's default Bluetooth adapter and its bonded devices.
 * getBluetoothState refreshes the shared static adapter field and builds a text report. getState
 * and getPadSystem read that same field, so they depend on getBluetoothState having stored an
 * adapter first. adapter() fetches the default adapter directly and leaves the field unchanged.
 */
package garrarix.librarybtproject.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

public class BluetoothDeviceManager {
    private static BluetoothAdapter _adapterInstance;

    private static String getState() {
        switch (_adapterInstance.getState()) {
            case BluetoothAdapter.STATE_ON:
                return "\"ON\"";
            case BluetoothAdapter.STATE_OFF:
                return "\"OFF\"";
            default:
                // Any state other than on or off is reported as its raw integer, without quotes.
                return Integer.toString(_adapterInstance.getState());
        }
    }

    /**
     * Returns the first device in the bonded set's iteration order, or null when nothing is
     * bonded.
     */
    public static BluetoothDevice getPadSystem() {
        Set<BluetoothDevice> pairedDevices = _adapterInstance.getBondedDevices();
                   /* If there are paired devices*/
        if (pairedDevices.size() > 0) {
                /* Return the first paired device */
            for (BluetoothDevice device : pairedDevices) {
                return device;
            }
        }
        return null;
    }

    public static synchronized BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static String getBluetoothState() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Bluetooth State:\n");

        // The assignment refreshes the shared field on every call, storing null when the device
        // has no adapter.
        if ((_adapterInstance = BluetoothAdapter.getDefaultAdapter()) != null) {
            sb.append("Bluetooth Interface Detected.\n");
            if (_adapterInstance.isEnabled()) {
                sb.append("Bluetooth is Enabled\n");
                sb.append(String.format("Address: %s\n Name: %s\n State: %s\n", _adapterInstance.getAddress(),
                        _adapterInstance.getName(), getState()));
            } else {
                sb.append("Bluetooth is Disabled\n");
            }
        } else {
            sb.append("No Bluetooth interface detected.\n");
        }

        return sb.toString();
    }
}

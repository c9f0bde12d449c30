package garrarix.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Device stand-in (Robolectric shadow, registered in robolectric.properties): each RFCOMM socket,
 * secure or insecure, is a new socket handed to the paired PyrometerProbe, so a reconnect gets a
 * live link.
 */
@Implements(BluetoothDevice.class)
public class ShadowProbeDevice extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        PyrometerProbe.attach(socket);
        return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}

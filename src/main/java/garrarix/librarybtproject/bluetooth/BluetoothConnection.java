package garrarix.librarybtproject.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.nio.channels.Pipe;

import garrarix.librarybtproject.connection.Connection;

/**
 * An RFCOMM link to a paired device on the SPP UUID. A lost link is reported once to the status
 * handler; a stop is not a loss. A failed connect is reported to it after BLUETOOTH_TIMEOUT.
 */
public class BluetoothConnection extends Connection {

    /**
     * The request code BasePyroActivity.onActivityResult handles for the Bluetooth prompt.
     */
    public static final int REQUEST_ENABLE_BT = 55;

    private final BluetoothAdapter          _adapter;
    private BluetoothSocket                 _socket;
    private BluetoothStatusHandler          _statusHandler;

    public BluetoothConnection(BluetoothAdapter adapter) {
        _adapter = adapter;
    }

    /**
     * With the adapter off, asks the user to turn Bluetooth on; the answer comes back to the
     * activity's onActivityResult under REQUEST_ENABLE_BT.
     */
    public static void CheckBluetoothState(Activity activity, boolean askToEnable) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            throw new Exception("Bluetooth not supported");
        if (!adapter.isEnabled() && askToEnable)
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    public void CheckPairing(String name) throws Exception {
        if (getFirstPairedDevice(name) == null)
            throw new Exception("Pairing Error");
    }

    /**
     * The first bonded device with that name, or null.
     */
    public BluetoothDevice getFirstPairedDevice(String name) {
        for (BluetoothDevice device : _adapter.getBondedDevices()) {
            if (name.equals(device.getName()))
                return device;
        }
        return null;
    }

    public void connect(BluetoothDevice device, boolean secure, Pipe pipe, final BluetoothStatusHandler statusHandler) {
        _statusHandler = statusHandler;
        BluetoothSocket socket = null;
        try {
            socket = secure ? device.createRfcommSocketToServiceRecord(Constants.SPP_UUID)
                            : device.createInsecureRfcommSocketToServiceRecord(Constants.SPP_UUID);
            _adapter.cancelDiscovery();
            socket.connect();
            _socket = socket;
        } catch (IOException e) {
            final String reason = "Connect failed: " + e.getMessage();
            Log.e(Constants.LOG_TAG, reason);
            close(socket);
            // Reported later from the main thread, so the handler's next try does not run inside
            // this one.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    statusHandler.onSourceDisrupted(reason);
                }
            }, Constants.BLUETOOTH_TIMEOUT);
        }
    }

    /**
     * Waits for the device to connect to this side.
     */
    public void beginListener(Pipe pipe, BluetoothStatusHandler statusHandler) {
        _statusHandler = statusHandler;
        try {
            BluetoothServerSocket server = _adapter.listenUsingRfcommWithServiceRecord("SPP", Constants.SPP_UUID);
            _socket = server.accept();
            server.close();
        } catch (IOException e) {
            Log.e(Constants.LOG_TAG, "Listen failed: " + e.getMessage());
        }
    }

    /**
     * Returns the bytes received, or -1 when there is no link. A link lost during this read is
     * reported to the status handler before -1 is returned.
     */
    @Override
    public int read(byte[] buffer) {
        BluetoothSocket socket = _socket;
        if (socket == null)
            return -1;
        String reason = "Connection lost";
        try {
            int length = socket.getInputStream().read(buffer);
            if (length >= 0)
                return length;
        } catch (IOException e) {
            reason = "Connection lost: " + e.getMessage();
        }
        synchronized (this) {
            // Stopped, replaced or already reported
            if (socket != _socket)
                return -1;
            _socket = null;
        }
        close(socket);
        _statusHandler.onSourceDisrupted(reason);
        return -1;
    }

    @Override
    public void write(byte[] msg) {
        BluetoothSocket socket = _socket;
        if (socket == null)
            return;
        try {
            socket.getOutputStream().write(msg);
        } catch (IOException e) {
            Log.e(Constants.LOG_TAG, "Write failed: " + e.getMessage());
        }
    }

    public void stop() {
        BluetoothSocket socket;
        synchronized (this) {
            socket = _socket;
            _socket = null;
        }
        close(socket);
    }

    private static void close(BluetoothSocket socket) {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            Log.e(Constants.LOG_TAG, "Close failed: " + e.getMessage());
        }
    }
}

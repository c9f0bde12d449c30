package garrarix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import garrarix.pyrometer.R;

/**
 * Stand-in for the "Garrarix P7" pyrometer probe, a Bluetooth device, under Robolectric. It pairs
 * with the adapter, takes each socket the app connects, sends the frames it is told to send (system
 * ID, packet ID, length, payload, checksum: each byte's unsigned value plus one, summed over the
 * bytes before it), reads the app's commands and answers the firmware and calibration requests.
 * Packet IDs and sizes come from the app's raw/packet_definitions.json. One long-lived thread
 * writes and one keeps draining the app's output, since piped streams fail once their peer
 * thread has ended.
 */
public class PyrometerProbe {

    public static final String NAME = "Garrarix P7";
    public static final String ADDRESS = "00:12:6F:00:00:07";

    private static PyrometerProbe paired;

    private final char                      _systemId;
    private final String                    _firmware;
    private final Map<String, int[]>        _types = new HashMap<>();
    private final BlockingQueue<byte[]>     _outbox = new LinkedBlockingQueue<>();
    private final List<byte[]>              _received = new CopyOnWriteArrayList<>();
    private volatile BluetoothSocket        _socket;
    private volatile boolean                _off;

    private PyrometerProbe(char systemId, String firmware) throws Exception {
        _systemId = systemId;
        _firmware = firmware;
        InputStream is = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.packet_definitions);
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        for (int b = is.read(); b != -1; b = is.read())
            json.write(b);
        JSONArray packets = new JSONObject(json.toString("UTF-8")).getJSONArray("packets");
        for (int i = 0; i < packets.length(); i++) {
            JSONObject packet = packets.getJSONObject(i);
            _types.put(packet.getString("name"), new int[]{packet.getInt("id"), packet.getInt("size")});
        }
        daemon("probe-writer", this::writeLoop);
        daemon("probe-reader", this::readLoop);
    }

    /**
     * Bonds the probe with the default adapter (Bluetooth stays as it is, off by default).
     */
    public static PyrometerProbe pair(char systemId, String firmware) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return paired = new PyrometerProbe(systemId, firmware);
    }

    /**
     * Switched off, the probe is out of reach: every connect to it fails with an IOException.
     */
    public void setOn(boolean on) {
        _off = !on;
    }

    static void attach(BluetoothSocket socket) throws IOException {
        if (paired == null)
            return;
        if (paired._off) {
            // a closed socket's connect throws this
            shadowOf(socket).setConnectException(new IOException("The probe is off"));
            socket.close();
        } else {
            paired._socket = socket;
        }
    }

    public boolean isConnected() {
        BluetoothSocket socket = _socket;
        return socket != null && socket.isConnected();
    }

    /**
     * A ProbeTemperature frame: counter, status, then the raw temperature in 3 bytes.
     */
    public void sendTemperature(int counter, int status, int rawTemp) {
        send("ProbeTemperature", (byte) counter, (byte) status,
                (byte) (rawTemp >> 16), (byte) (rawTemp >> 8), (byte) rawTemp);
    }

    public void send(String type, byte... payload) {
        sendAs(_systemId, type, payload);
    }

    public void sendAs(char systemId, String type, byte... payload) {
        _outbox.add(frame(systemId, _types.get(type)[0], payload));
    }

    public static byte[] frame(char systemId, int packetId, byte[] payload) {
        byte[] frame = new byte[6 + payload.length];
        frame[0] = (byte) (systemId >> 8);
        frame[1] = (byte) systemId;
        frame[2] = (byte) packetId;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        int checksum = checksum(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) (checksum >> 8);
        frame[frame.length - 1] = (byte) checksum;
        return frame;
    }

    private static int checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++)
            sum += (bytes[i] & 0xFF) + 1;
        return sum & 0xFFFF;
    }

    /**
     * Ends the link as a lost connection would: the app reads the end of its input.
     */
    public void dropLink() throws IOException {
        BluetoothSocket socket = _socket;
        _socket = null;
        shadowOf(socket).getInputStreamFeeder().close();
    }

    /**
     * Every well-formed frame the app has sent with that packet type, in order.
     */
    public List<byte[]> received(String type) {
        List<byte[]> frames = new ArrayList<>();
        for (byte[] frame : _received)
            if ((frame[2] & 0xFF) == _types.get(type)[0])
                frames.add(frame);
        return frames;
    }

    private void writeLoop() throws Exception {
        while (true) {
            byte[] frame = _outbox.take();
            while (_socket == null)
                Thread.sleep(10);
            try {
                PipedOutputStream feeder = shadowOf(_socket).getInputStreamFeeder();
                feeder.write(frame);
                feeder.flush();
            } catch (IOException e) {
                // the app's side of this link has gone; the frame is lost with it
            }
        }
    }

    private void readLoop() throws Exception {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        while (true) {
            BluetoothSocket socket = _socket;
            InputStream sink = socket == null ? null : shadowOf(socket).getOutputStreamSink();
            if (sink == null || sink.available() == 0) {
                Thread.sleep(10);
                continue;
            }
            byte[] chunk = new byte[sink.available()];
            pending.write(chunk, 0, sink.read(chunk));
            byte[] bytes = pending.toByteArray();
            int start = 0;
            while (bytes.length - start >= 6) {
                int length = 6 + (bytes[start + 3] & 0xFF);
                if (bytes.length - start < length)
                    break;
                byte[] frame = new byte[length];
                System.arraycopy(bytes, start, frame, 0, length);
                if (checksum(frame, length - 2) != (((frame[length - 2] & 0xFF) << 8) | (frame[length - 1] & 0xFF))) {
                    start++;                // not a frame: resynchronise on the next byte
                    continue;
                }
                _received.add(frame);
                answer(frame[2] & 0xFF);
                start += length;
            }
            pending.reset();
            pending.write(bytes, start, bytes.length - start);
        }
    }

    private void answer(int packetId) {
        if (packetId == _types.get("FirmwareVersionRequest")[0]) {
            byte[] version = new byte[_types.get("FirmwareVersion")[1]];
            byte[] text = _firmware.getBytes();
            System.arraycopy(text, 0, version, 0, Math.min(text.length, version.length));
            send("FirmwareVersion", version);
        } else if (packetId == _types.get("CalibrateAtFreezing")[0]) {
            send("CalibrateFreezingComplete", (byte) 1);
        } else if (packetId == _types.get("CalibrateAtBoiling")[0]) {
            send("CalibrateBoilingComplete", (byte) 1);
        }
    }

    private interface Loop {
        void run() throws Exception;
    }

    private static void daemon(String name, Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}

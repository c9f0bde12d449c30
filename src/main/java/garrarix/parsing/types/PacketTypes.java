/*
 * Keeps a static table of packet definitions keyed by packet id, filled once when the class is
 * first used by parsing a JSON raw resource. Each entry of its "packets" array becomes a
 * PacketType built from its name, id, size, is_operational and is_signed fields. Callers look up a
 * definition by id with getPacketType, or search for the id of a value type with getPacketID,
 * which scans the whole table.
 */
package garrarix.parsing.types;

import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import garrarix.pyrometer.PyroApplication;
import garrarix.pyrometer.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PacketTypes {

    /**
     * Sorted by packet id. Appending an id that is already present replaces the earlier
     * definition, so the last entry with a given id in the file wins.
     */
    private static SparseArray<PacketType> _packetDefinitions = new SparseArray<PacketType>();

    public enum Types {
        Weight,
        Battery,
        StringPot,
        CalibrationWeight,
        CalibrationCompleted,
        CalibrationAbortedByDevice,
        CalibrationAbortedByHost,
        CalibrateToZero,
        CalibrateToWeight,
        SetCalibrationFilter,
        FirmwareVersion,
        FirmwareVersionRequest,
        ProbeTemperature,
        PyrometerButtonStatus,
        CalibrateFreezingComplete,
        CalibrateBoilingComplete,
        BatteryLevelPyrometerProbe,
        PyrometerStatus,
        CalibrateAtFreezing,
        CalibrateAtBoiling,
        Heartbeat,
        StatusToPyrometer
    }

    static {

        // Runs once on class load, so every lookup sees whatever the file load managed to append.
        loadPacketDefinitionsFromFile();
    }

    /**
     * @return {@link garrarix.parsing.types.PacketType} with given packetId
     */
    public static PacketType getPacketType(int packetId) {

        // Returns null when no definition has this id.
        return _packetDefinitions.get(packetId);
    }

    /**
     * @return id for given PacketType
     */
    public static int getPacketID(Types valueType) {
        // Note: Performance can be improved by using a HashMap or storing the packet definitions in a HashMap
        int lowerBound = 0;
        int upperBound = _packetDefinitions.size() - 1;
        // Walks entries in ascending id order and returns the first whose type matches. -1 means
        // the type has no definition, for example when the file failed to load.
        for (int i = lowerBound; i <= upperBound; ++i) {
            {
                int key = _packetDefinitions.keyAt(i);
                PacketType def = _packetDefinitions.get(key);

                if (def.valueType == valueType)
                    return def.packetID;
            }
        }
        return -1;
    }

    private static String packetDefinitionFileToString() throws IOException {
        InputStream is = PyroApplication.getAppResources().openRawResource(R.raw.packet_definitions);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            int currentByte = is.read();

            while (-1 != currentByte) {
                baos.write(currentByte);
                currentByte = is.read();
            }
        } finally {
            is.close();
        }
        // Decodes the collected bytes with the platform default charset.
        return baos.toString();
    }

    private static void loadPacketDefinitionsFromFile() {
        String packageDefsAsString;
        // If a read or JSON error occurs, it is logged and definitions appended before it stay in
        // the table.
        try {
            packageDefsAsString = packetDefinitionFileToString();
            JSONObject packetDefinitionsObject = new JSONObject(packageDefsAsString);

            JSONArray packetDefinitionsArray = packetDefinitionsObject.getJSONArray("packets");

            for (int i = 0; i < packetDefinitionsArray.length(); i++) {
                JSONObject jsonPacketDefObj = packetDefinitionsArray.getJSONObject(i);
                PacketType packetType = parsePacketDefinition(jsonPacketDefObj);

                // append keeps the table sorted cheaply when ids arrive in ascending order, and
                // still inserts correctly when they do not.
                _packetDefinitions.append(packetType.packetID, packetType);
            }
        } catch (IOException e) {
            Log.e("Pyrometer", "Packet definitions unreadable: " + e.getMessage());
        } catch (JSONException ex) {
            Log.e("Pyrometer", "Packet definitions invalid: " + ex.getMessage());
        }
    }

    private static PacketType parsePacketDefinition(JSONObject obj) throws JSONException{
        // The name must match a Types constant exactly. Otherwise valueOf throws
        // IllegalArgumentException, which neither catch in the loader handles.
        return new PacketType(Types.valueOf(obj.getString("name")),
                obj.getInt("id"),
                obj.getInt("size"),
                obj.getBoolean("is_operational"),
                obj.getBoolean("is_signed"));
    }
}

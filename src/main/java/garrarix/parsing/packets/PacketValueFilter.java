/*
 * Extracts one pad's integer from a packet's payload, treating the payload as slices that are each
 * a quarter of its length.
 */
package garrarix.parsing.packets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import garrarix.parsing.types.Pad;
import garrarix.util.IntegerUtil;

public class PacketValueFilter {

    private static Map<Pad, Integer>    _pads = new HashMap<>();
    private enum ValueTypes {
        Battery,
        Weight,
        StringPot
    }

    public static int getValue(
        Pad    pad,
        Packet packet){

        // Stays -1 when the packet has no type.
        int     value = -1;

        if (null != packet.type) {
            int pIndex = getPadIndex(pad);
            // Example: with a 16-byte payload and pad index 2, the slice is bytes 8 to 11.
            int padStart = (packet.payload.length / 4)  * pIndex;
            byte[] padBytes = Arrays.copyOfRange(packet.payload, padStart, padStart + (packet.payload.length / 4));
            value = IntegerUtil.toInteger(padBytes, packet.type.isSigned);
        }

        return value;
    }

    private static int getPadIndex(Pad pad){
        // Returns the pad's position in Pad.values(), or the number of values if the pad is not
        // among them. Each call also records positions in _pads up to that point.
        int index = 0;
        for (Pad p : Pad.values()) {
            _pads.put(p, index);
            if (pad.equals(p))
                break;
            index++;
        }
        return index;
    }
}

package garrarix.util;

/**
 * Big-endian conversions between integers and the byte forms used in packets.
 */
public class IntegerUtil {

    /**
     * The char's two bytes, high byte first: 0x0001 gives 00 01.
     */
    public static byte[] toBytes(char value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * The value's bytes, high byte first, without leading zero bytes: 0x0102 gives 01 02, and 0
     * gives the single byte 00.
     */
    public static byte[] toBytes(int value) {
        int length = 4;
        while (length > 1 && (value >>> (8 * (length - 1))) == 0)
            length--;

        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (value >>> (8 * (length - 1 - i)));
        return bytes;
    }

    /**
     * Reads the bytes high byte first. When signed, the first byte's top bit is the sign, so FF FF
     * gives -1 signed and 65535 unsigned.
     */
    public static int toInteger(byte[] bytes, boolean signed) {
        int value = (signed && bytes.length > 0 && bytes[0] < 0) ? -1 : 0;
        for (byte b : bytes)
            value = (value << 8) | (b & 0xFF);
        return value;
    }

    public static String toHex(int value) {
        return String.format("%X", value);
    }
}

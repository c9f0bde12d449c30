/*
 * Checks IntegerUtil's conversions between numbers and big-endian byte arrays, and its hex text.
 */
package garrarix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntegerUtilTest {

    @Test
    public void byteFormsAreBigEndian() {
        // The char form gives two bytes here even when the high byte is zero.
        assertArrayEquals(new byte[]{0x00, 0x01}, IntegerUtil.toBytes((char) 0x0001));
        assertArrayEquals(new byte[]{(byte) 0x80, 0x02}, IntegerUtil.toBytes((char) 0x8002));
        // no leading zero bytes, but at least one byte
        assertArrayEquals(new byte[]{0x0A, 0x0B, 0x0C}, IntegerUtil.toBytes(0x0A0B0C));
        assertArrayEquals(new byte[]{0x00}, IntegerUtil.toBytes(0));
        // A negative int keeps all four bytes, since its leading bytes are 0xFF, not zero.
        assertArrayEquals(new byte[]{-1, -1, -1, -2}, IntegerUtil.toBytes(-2));
    }

    @Test
    public void signedReadsExtendTheFirstBytesSign() {
        byte[] bytes = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFE};
        // A signed read extends the first byte's top bit, so FF FF FE is -2; read unsigned it is
        // 0xFFFFFE.
        assertEquals(-2, IntegerUtil.toInteger(bytes, true));
        assertEquals(0xFFFFFE, IntegerUtil.toInteger(bytes, false));
        // A leading 00 byte keeps a signed read positive.
        assertEquals(0x1964, IntegerUtil.toInteger(new byte[]{0x00, 0x19, 0x64}, true));
        // Hex text comes out upper case with no padding.
        assertEquals("1F", IntegerUtil.toHex(31));
    }
}

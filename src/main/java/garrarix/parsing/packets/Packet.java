/*
 * Holds one protocol frame, whether built for sending or parsed from received bytes. CreatePacket
 * fills the fields, computes the checksum and serialises everything to raw bytes. PacketChain
 * fills the same fields while parsing and stores the bytes it consumed through bytes(Byte[]).
 * toString prints the decoded fields for complete packets and a hex dump of the consumed bytes
 * otherwise.
 */
package garrarix.parsing.packets;

import java.util.Arrays;

import garrarix.parsing.types.PacketType;
import garrarix.parsing.types.Pad;
import garrarix.util.IntegerUtil;
import garrarix.util.StorageFactory;

public class Packet {

    /**
     * Set true by CreatePacket and by PacketChain after a full parse; it selects which toString
     * format is used.
     */
    private boolean _isComplete = false;

    public PacketType       type;
    public char             systemId;
    public byte[]           payload;
    public char             checkSum;
    /**
     * The bytes consumed while parsing; never set by CreatePacket.
     */
    private Byte[]			_totalBytes;

    /**
     * The wire form from ToByteArray; never set by PacketChain.
     */
    private byte[]			_rawBytes;


    public static Packet CreatePacket(
            PacketType      packetType,
            byte[]	        payload){

        Packet	packet = new Packet();

        packet.systemId     = StorageFactory.getSysIdChar();
        packet.type         = packetType;
        packet.payload		= payload;

        // Computed only after systemId, type and payload are set, because the checksum sums all
        // three.
        packet.checkSum     = (char) CalculateChecksum(packet);

        packet.rawBytes(ToByteArray(packet));

        packet.isComplete(true);
        return packet;
    }

    private static char CalculateChecksum(Packet packet) {

        // Example: if toBytes gives system-id bytes 00 01, the packet id is 05 and the payload is
        // {02}, the sum is (0+1)+(1+1) for the id bytes, (1+1) for the length, (5+1) for the
        // packet id and (2+1) for the payload, giving 14. As a char, the sum wraps at 65536.
        char			checksum = 0;
        byte[]			byteSysID = IntegerUtil.toBytes(packet.systemId);

        // every byte adds its value plus one
        for (final byte b : byteSysID) {
            // Unsigned, as PacketChain sums it on receipt.
            checksum += (b & 0xFF);
            checksum++;
        }

        checksum    += (packet.payload.length & 0xFF);
        checksum ++;

        checksum += (packet.type.packetID & 0xFF);
        checksum ++;

        for (byte b : packet.payload) {
            checksum += (b & 0xFF);
            checksum += 1;
        }

        return checksum;
    }

    private static byte[] ToByteArray(Packet packet) {

        // Layout: bytes 0–1 are the system id, byte 2 the packet id, byte 3 the payload length,
        // then the payload, then two checksum bytes. A one-byte payload therefore makes a 7-byte
        // frame. The length is stored as a single byte.
        byte[] mainPacket = new byte[6 + packet.payload.length];

        // systemIDBytes
        byte[]	byteSysID = IntegerUtil.toBytes(packet.systemId);
        // Copies only the first two bytes that toBytes returns.
        System.arraycopy(byteSysID, 0, mainPacket, 0, 2);

        // packet ID
        mainPacket[2] = (byte)packet.type.packetID;

        // payload size
        mainPacket[3] = (byte)packet.payload.length;

        // payload
        System.arraycopy(packet.payload, 0, mainPacket, 4, packet.payload.length);

        // checksum
        byte[]	byteChecksum = IntegerUtil.toBytes(packet.checkSum);
        System.arraycopy(byteChecksum, 0, mainPacket, 4 + packet.payload.length, 2);

        return mainPacket;
    }

    public void bytes(Byte[] bytes){
        _totalBytes = bytes;
    }

    public final Byte[] bytes(){
        return _totalBytes;
    }

    public void rawBytes(byte[] rawBytes){
      _rawBytes = rawBytes;
    }

    public byte[] rawBytes(){
        return _rawBytes;
    }

    public String toString(){

        if (!isComplete())
            return bytesToString();

        StringBuilder	builder = new StringBuilder();

        builder.append("SystemID: " + IntegerUtil.toHex(systemId));

        if (null != type)
            builder.append("\n").append(type);

        if (null != payload)
            builder.append("\n").append(payloadToString());

        builder.append("\nChecksum: " + IntegerUtil.toHex(checkSum));

        builder.append("\n\n");

        return builder.toString();
    }

    protected String payloadToString(){

        StringBuilder builder = new StringBuilder();

        if (type.isOperational){

            // Each pad gets a quarter of type.payloadSize. The loop walks Pad.values() in order:
            // with a payloadSize of 16, each slice is 4 bytes and the second pad reads bytes 4 to
            // 7.
            byte[]		data = new byte[type.payloadSize / 4];
            int			value;
            int			index = 0;

            for (Pad pad : Pad.values()){

                data = Arrays.copyOfRange(payload, data.length * index, (data.length * index) + data.length);
                value = IntegerUtil.toInteger(data, type.isSigned);

                builder
                        .append(pad).append(": ")
                        .append(IntegerUtil.toHex(value)).append(" ");
                index++;
            }
        }
        else {
            // Non-operational types show only the first payload byte.
            builder
                    .append("Value: ")
                    .append(IntegerUtil.toHex(payload[0]));
        }
        return builder.toString();
    }

    public void isComplete(boolean isComplete){
        _isComplete = isComplete;
    }

    public boolean isComplete(){
        return _isComplete;
    }

    public String bytesToString(){

        StringBuilder builder = new StringBuilder();

        // Example: 10 bytes print as a line starting "0: " with eight hex pairs, then a line
        // starting "8: " with two.
        for (int i = 0, j = 0; i < _totalBytes.length; i++){

            if (0 == (i % 8)) {
                builder.append('\n').append(8 * j).append(": ");
                j++;
            }
            else
                builder.append(" ");

            builder.append(String.format("%02X", _totalBytes[i] & 0xFF));
        }
        builder.append('\n');

        return builder.toString();
    }
}

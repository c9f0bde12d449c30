/*
 * Parses one frame from a ByteBuffer by passing it through a fixed sequence of segments: system
 * id, packet type, payload size, payload, checksum. The shared chain instance holds the segments.
 * Each build call wraps the buffer in a fresh PacketBuffer that records every byte read and keeps
 * a running checksum, so the segments share that state for one frame only. A segment returns null
 * to reject the frame, which stops the chain; running out of bytes makes ByteBuffer.get throw
 * BufferUnderflowException, which build does not catch.
 */
package garrarix.parsing.packets;

import android.os.Trace;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import garrarix.parsing.types.PacketTypes;

public class PacketChain {

    public static final PacketChain chain = new PacketChain();
    private final Queue<PacketSegment> _segments;


    private PacketChain(){

        Trace.beginSection("PacketChain");

        _segments = new LinkedList<>();

        // Order matters: each segment reads the bytes that follow the previous one, and
        // PayloadSizeSegment relies on the type set before it.
        _segments.add(new SystemIdSegment());
        _segments.add(new PacketTypeSegment());
        _segments.add(new PayloadSizeSegment());
        _segments.add(new PayloadSegment());
        _segments.add(new ChecksumSegment());

        Trace.endSection();
    }

    public Packet build(ByteBuffer buffer){

        PacketBuffer    packetBuffer = new PacketBuffer(buffer);

        Packet  packet = new Packet();

        for (PacketSegment link : _segments){

            packet = link.build(packet, packetBuffer);

            if (null == packet)
                break;
        }

        if (null != packet) {
            // Kept for the hex dump that Packet.toString prints.
            packet.bytes(packetBuffer.bytesTraversed());
            packet.isComplete(true);
        }

        return packet;
    }

    private interface PacketSegment {
        Packet build(Packet packet,  PacketBuffer buffer);
    }

    private class PacketBuffer {

        private final ByteBuffer    _buffer;
        private final List<Byte> _traversed;
        /**
         * The sum over bytes read of (value & 0xFF) + 1, the same rule as
         * Packet.CalculateChecksum.
         */
        private int _checksum = 0;

        public PacketBuffer(ByteBuffer  buffer){

            _buffer = buffer;
            _traversed = new ArrayList<>();
        }

        public int checksum(){
            return _checksum;
        }

        public Byte[] bytesTraversed(){
            Byte[]	total = new Byte[_traversed.size()];
            _traversed.toArray(total);
            return total;
        }

        public PacketBuffer get(byte[]   target){
            for (int i= 0; i < target.length; i++){
                target[i] = get();
            }
            return this;
        }

        public char getChar(){
            // Big-endian, which is ByteBuffer's default: bytes 12 34 give 0x1234.
            return ByteBuffer.wrap(new byte[] {get(), get()}).getChar();
        }

        public short getShort(){
            return ByteBuffer.wrap(new byte[] {get(), get()}).getShort();
        }

        public byte get(){
            byte    value = _buffer.get();
            _traversed.add(value);
            _checksum += (value & 0xFF);
            _checksum++;
            return value;
        }
    }



    private class SystemIdSegment implements PacketSegment {

        public Packet build(Packet packet, PacketBuffer buffer) {

            packet.systemId = buffer.getChar();
            return packet;
        }
    }

    private class PacketTypeSegment implements PacketSegment {

        @Override
        public Packet build(Packet packet, PacketBuffer buffer) {

            // An unknown id gives a null type and ends the chain.
            packet.type = PacketTypes.getPacketType(buffer.get() & 0xFF);

            return (null == packet.type) ? null : packet;
        }
    }

    private class PayloadSizeSegment implements PacketSegment {

        @Override
        public Packet build(Packet packet, PacketBuffer buffer) {

            packet.payload = new byte[buffer.get() & 0xFF];
            // Rejects any size that differs from the fixed payloadSize of the type read just
            // before.
            return (packet.payload.length == packet.type.payloadSize) ? packet : null;
        }
    }

    private class PayloadSegment implements PacketSegment {

        @Override
        public Packet build(Packet packet, PacketBuffer buffer) {

            buffer.get(packet.payload);
            return packet;
        }
    }

    private class ChecksumSegment implements PacketSegment {

        @Override
        public Packet build(Packet packet, PacketBuffer buffer) {

            // buffer.checksum() is read before getChar, so the sum leaves out the two checksum
            // bytes themselves; the received value is still stored in packet.checkSum.
            if (buffer.checksum() != (packet.checkSum = buffer.getChar()))
                return null;

            return packet;
        }
    }
}

/*
 * Checks the protocol layer without a device. Commands come from a DataParser whose connection
 * only records writes, and are decoded again through PacketChain. Frames built by PyrometerProbe
 * go to PacketChain directly, or to a ProtocolHandler thread through a Pipe, whose packets land in
 * a queue that the test thread polls with time limits. The last tests read pad values out of a
 * payload and the adapter report under Robolectric's Bluetooth shadows.
 */
package garrarix.parsing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import garrarix.dataparser.DataParser;
import garrarix.librarybtproject.bluetooth.BluetoothDeviceManager;
import garrarix.librarybtproject.connection.Connection;
import garrarix.parsing.interfaces.Parser;
import garrarix.parsing.packets.Packet;
import garrarix.parsing.packets.PacketChain;
import garrarix.parsing.packets.PacketValueFilter;
import garrarix.parsing.types.PacketTypes;
import garrarix.parsing.types.Pad;
import garrarix.stubs.PyrometerProbe;
import garrarix.util.StorageFactory;

/**
 * The library's commands, frame decoding, pad values and adapter reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsingTest {

    /**
     * The ProtocolHandler's own thread fills this queue and the test thread drains it, so a
     * blocking queue hands packets across and lets poll wait with a timeout.
     */
    private final BlockingQueue<Packet> reported = new LinkedBlockingQueue<>();
    /**
     * Shared by the decoding tests; errors and messages are dropped, so a test sees a failure only
     * as a missing packet.
     */
    private final Parser.ParserHandler handler = new Parser.ParserHandler() {
        public void reportBack(Packet packet) {
            reported.add(packet);
        }

        public void onException(Exception ex) { }

        public void onMessage(String msg) { }
    };

    @Test
    public void parserCommandsAreWellFormedFrames() {
        final List<byte[]> sent = new ArrayList<>();
        // The pipe is null and reads return -1, so only write is exercised; each command adds one
        // frame to sent, in call order.
        DataParser parser = new DataParser(handler, null, new Connection() {
            public int read(byte[] buffer) {
                return -1;
            }

            public void write(byte[] msg) {
                sent.add(msg);
            }
        });
        StorageFactory.setSysId("8A01");
        parser.calibrateZero(Pad.RF);
        parser.calibrateToWeight(Pad.LR);
        parser.setCalibrationFilter(Pad.LF, (byte) 5);
        parser.calibrate(Pad.RR, 0x0A0B0C);
        parser.abortCalibration();
        parser.getStatus();

        // The payloads show the bytes the parser writes: pad RF as 1, RR as 2, LR as 3, and the
        // weight 0x0A0B0C as three bytes after the pad byte, with no leading zero byte; the filter
        // command carries only its value.
        Object[][] expected = {
                {PacketTypes.Types.CalibrateToZero, new byte[]{1}},
                {PacketTypes.Types.CalibrateToWeight, new byte[]{3}},
                {PacketTypes.Types.SetCalibrationFilter, new byte[]{5}},
                {PacketTypes.Types.CalibrationWeight, new byte[]{2, 0x0A, 0x0B, 0x0C}},
                {PacketTypes.Types.CalibrationAbortedByHost, new byte[]{(byte) PacketTypes.getPacketID(PacketTypes.Types.CalibrationAbortedByHost)}},
                {PacketTypes.Types.FirmwareVersionRequest, new byte[]{(byte) PacketTypes.getPacketID(PacketTypes.Types.FirmwareVersionRequest)}}};
        assertEquals(expected.length, sent.size());
        for (int i = 0; i < expected.length; i++) {
            // a system ID byte above 0x7F counts unsigned in the checksum, as on receipt
            Packet packet = PacketChain.chain.build(ByteBuffer.wrap(sent.get(i)));
            assertEquals(expected[i][0], packet.type.valueType);
            assertEquals((char) 0x8A01, packet.systemId);
            assertArrayEquals((byte[]) expected[i][1], packet.payload);
        }
        // 130 is above 0x7F, so CalibrationWeight's ID is negative as a Java byte, and the type
        // check in the loop covers such an ID.
        assertEquals(130, PacketTypes.getPacketID(PacketTypes.Types.CalibrationWeight));
    }

    @Test
    public void chainRejectsGarbageAndWaitsForTheRestOfAFrame() {
        // A ProbeTemperature frame (type 32, as the next test decodes it) with system ID 0x0101
        // and a five-byte payload.
        byte[] frame = PyrometerProbe.frame((char) 0x0101, 32, new byte[]{1, 0, 0, 0x19, 0x64});
        // Bytes that do not form a valid frame make build return null rather than throw.
        assertNull(PacketChain.chain.build(ByteBuffer.wrap(new byte[]{0x55, 0x01, 0x01, 0x20, 0x05, 0, 0, 0, 0, 0, 0})));
        // Changing only the last byte of an otherwise whole frame is enough to have it rejected.
        frame[frame.length - 1]++;
        assertNull(PacketChain.chain.build(ByteBuffer.wrap(frame)));
        try {
            // A truncated frame throws BufferUnderflowException instead of returning null, which
            // is how a caller tells more-to-come apart from garbage.
            PacketChain.chain.build(ByteBuffer.wrap(frame, 0, 8));
            throw new AssertionError("a split frame must wait for its rest");
        } catch (BufferUnderflowException expected) {
        }
    }

    @Test
    public void protocolHandlerResynchronisesPastGarbageAndJoinsASplitFrame() throws Exception {
        byte[] frame = PyrometerProbe.frame((char) 0x0101, 32, new byte[]{7, 0, 0, 0x19, 0x64});
        Pipe pipe = Pipe.open();
        ProtocolHandler protocolHandler = new ProtocolHandler(pipe.source(), handler);
        protocolHandler.start();

        // Two stray 0x55 bytes, then the first 8 bytes of the frame: the handler has to skip the
        // strays and hold on to the partial frame.
        ByteBuffer first = ByteBuffer.allocate(10);
        first.put(new byte[]{0x55, 0x55}).put(frame, 0, 8).flip();
        pipe.sink().write(first);
        // The pause gives the handler time to take in the first write on its own, so the frame
        // reaches it split.
        Thread.sleep(200);
        pipe.sink().write(ByteBuffer.wrap(frame, 8, frame.length - 8));

        Packet packet = reported.poll(2, TimeUnit.SECONDS);
        assertEquals(PacketTypes.Types.ProbeTemperature, packet.type.valueType);
        assertArrayEquals(new byte[]{7, 0, 0, 0x19, 0x64}, packet.payload);
        // No second packet within 300 ms shows that the stray bytes decoded to nothing.
        assertNull(reported.poll(300, TimeUnit.MILLISECONDS));
        protocolHandler.interrupt();
    }

    @Test
    public void protocolHandlerKeepsTheBytesThatDoNotFitItsBuffer() throws Exception {
        Pipe pipe = Pipe.open();
        ProtocolHandler protocolHandler = new ProtocolHandler(pipe.source(), handler);
        protocolHandler.start();
        // Seven frames whose first payload byte counts 1 to 7, so the order of delivery can be
        // checked.
        ByteBuffer frames = ByteBuffer.allocate(77);
        for (int counter = 1; counter <= 7; counter++)
            frames.put(PyrometerProbe.frame((char) 0x0101, 32, new byte[]{(byte) counter, 0, 0, 0x19, 0x64}));
        // The writes go out as bytes 0 to 2, then 3 to 65, then 66 to 76; each new limit moves the
        // end while the position carries on from the last write.
        frames.flip().limit(3);
        pipe.sink().write(frames);
        Thread.sleep(200);
        // 3 bytes wait in the parsing buffer and 63 more arrive: 2 of them do not fit
        frames.limit(66);
        pipe.sink().write(frames);
        frames.limit(77);
        pipe.sink().write(frames);

        for (int counter = 1; counter <= 7; counter++)
            assertEquals(counter, reported.poll(3, TimeUnit.SECONDS).payload[0]);
        protocolHandler.interrupt();
    }

    @Test
    public void protocolHandlerEndsWhenStoppedAfterAPacketOrAtTheEndOfItsInput() throws Exception {
        Pipe pipe = Pipe.open();
        // reportBack runs on the handler's thread, so interrupting the current thread there stops
        // the handler just after it delivers a packet.
        ProtocolHandler stoppedWhilePausing = new ProtocolHandler(pipe.source(), new Parser.ParserHandler() {
            public void reportBack(Packet packet) {
                Thread.currentThread().interrupt();     // a stop that comes as the packet is delivered
            }

            public void onException(Exception ex) { }

            public void onMessage(String msg) { }
        });
        stoppedWhilePausing.start();
        pipe.sink().write(ByteBuffer.wrap(PyrometerProbe.frame((char) 0x0101, 32, new byte[]{1, 0, 0, 0x19, 0x64})));
        stoppedWhilePausing.join(2000);
        assertFalse(stoppedWhilePausing.isAlive());

        // A second handler on a fresh pipe: closing the sink gives its source end-of-stream, after
        // which the thread has to end.
        Pipe closed = Pipe.open();
        ProtocolHandler atTheEnd = new ProtocolHandler(closed.source(), handler);
        atTheEnd.start();
        closed.sink().close();
        atTheEnd.join(2000);
        assertFalse(atTheEnd.isAlive());
    }

    @Test
    public void padValueIsThatPadsQuarterOfThePayload() {
        // A 16-byte Weight payload, four bytes per pad.
        byte[] payload = new byte[16];
        payload[3] = 9;                                     // LF: bytes 0 to 3
        payload[8] = payload[9] = payload[10] = (byte) 0xFF;
        payload[11] = (byte) 0xFE;                          // RR: bytes 8 to 11
        Packet weight = PacketChain.chain.build(ByteBuffer.wrap(PyrometerProbe.frame((char) 1,
                PacketTypes.getPacketID(PacketTypes.Types.Weight), payload)));
        assertEquals(9, PacketValueFilter.getValue(Pad.LF, weight));
        // FF FF FF FE read big-endian and signed is -2, so pad values come out signed.
        assertEquals(-2, PacketValueFilter.getValue(Pad.RR, weight));
    }

    @Test
    public void deviceManagerReportsTheAdapterAndTheFirstBondedDevice() throws Exception {
        // Robolectric's adapter starts disabled, so the report says so before the shadow enables
        // it.
        assertTrue(BluetoothDeviceManager.getBluetoothState().contains("Bluetooth is Disabled"));
        PyrometerProbe.pair((char) 1, "P7 1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        String state = BluetoothDeviceManager.getBluetoothState();
        assertTrue(state, state.contains("Bluetooth is Enabled") && state.contains("State: \"ON\""));
        // getPadSystem has to return the bonded device at the probe's address.
        assertSame(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PyrometerProbe.ADDRESS),
                BluetoothDeviceManager.getPadSystem());
    }
}

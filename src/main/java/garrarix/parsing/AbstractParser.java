/*
 * Drives a device link in two directions. Commands such as status requests and calibration steps
 * are built as Packets and written straight to connection() as raw bytes. Incoming data takes a
 * separate path: initialize opens a Pipe, gives its sink to the input worker the subclass creates
 * and its source to the output worker, and startParsing starts both threads, so bytes the input
 * worker reads flow through the pipe to the worker that parses them. initialize must run before
 * startParsing, because both worker fields stay null until then.
 */
package garrarix.parsing;

import android.util.Log;

import java.nio.channels.Pipe;
import java.util.Arrays;

import garrarix.librarybtproject.connection.Connection;
import garrarix.parsing.interfaces.Parser;
import garrarix.parsing.packets.Packet;
import garrarix.parsing.types.PacketTypes;
import garrarix.parsing.types.Pad;
import garrarix.util.IntegerUtil;

public abstract class AbstractParser<I extends AbstractTarget, O extends ProtocolHandler>
        implements	Parser {

    private final ParserHandler     _handler;
    /**
     * Set only by layPipe, together with _outputWorker; both are null until initialize has run.
     */
    private         I               _inputWorker;
    private         O               _outputWorker;

    public AbstractParser(ParserHandler handler){
        _handler = handler;
    }

    public abstract Connection connection();

    protected ParserHandler handler() {
        return _handler;
    }

    protected abstract I createInputWorker(Pipe.SinkChannel sink) throws Exception;
    protected abstract O createOutputWorker(Pipe.SourceChannel source) throws Exception;

    public void getStatus(){
        int		pid = PacketTypes.getPacketID(PacketTypes.Types.FirmwareVersionRequest);
        // The payload is a single byte holding the request's own packet id.
        byte[]	payload = new byte[1];

        payload[0] = (byte)pid;

        Packet packet = Packet.CreatePacket(
                PacketTypes.getPacketType(pid),
                payload);

        sendPacket(packet);
    }

    public void abortCalibration() {
        int		pid = PacketTypes.getPacketID(PacketTypes.Types.CalibrationAbortedByHost);
        byte[]	payload = new byte[1];

        payload[0] = (byte)pid;

        Packet packet = Packet.CreatePacket(
                PacketTypes.getPacketType(pid),
                payload);

        sendPacket(packet);
    }

    public void calibrateZero(Pad pad) {
        byte[] payload = new byte[1];

        // A pad is encoded as its position in Pad.values(); a pad not found there gives indexOf
        // -1, which is sent as byte 0xFF.
        payload[0] = (byte)Arrays.asList(Pad.values()).indexOf(pad);

        Packet packet = Packet.CreatePacket(
                PacketTypes.getPacketType(
                        PacketTypes.getPacketID(PacketTypes.Types.CalibrateToZero)),
                payload);

        sendPacket(packet);
    }

    public void calibrateToWeight(Pad pad) {
        byte[] payload = new byte[1];

        payload[0] = (byte)Arrays.asList(Pad.values()).indexOf(pad);

        Packet packet = Packet.CreatePacket(
                PacketTypes.getPacketType(
                        PacketTypes.getPacketID(PacketTypes.Types.CalibrateToWeight)),
                payload);

        sendPacket(packet);
    }

    public void setCalibrationFilter(Pad pad, byte filter) {
        byte[] payload = new byte[1];

        // The one-byte payload is the filter value exactly as passed in.
        payload[0] = filter;

        Packet packet = Packet.CreatePacket(
                PacketTypes.getPacketType(
                        PacketTypes.getPacketID(PacketTypes.Types.SetCalibrationFilter)),
                payload);

        sendPacket(packet);
    }

    public void calibrate(Pad pad, int value) {
        Log.i("CALI", "Started calibrate method");
        // Byte 0 is the pad index, and the value's bytes from IntegerUtil.toBytes follow from
        // offset 1. They must fit in the three bytes left, or System.arraycopy throws
        // IndexOutOfBoundsException.
        byte[] payload = new byte[4];

        payload[0] = (byte)Arrays.asList(Pad.values()).indexOf(pad);

        byte[] bPayload = IntegerUtil.toBytes(value);
        System.arraycopy(bPayload, 0, payload, 1, bPayload.length);

        Packet packet = Packet.CreatePacket(
                PacketTypes.getPacketType(130),
                payload);

        Log.i("CALI", "CalibrationPacket created.");

        sendPacket(packet);
    }

    protected void sendPacket(Packet packet)  {
        // Outgoing packets bypass the pipe: the connection receives the bytes that ToByteArray
        // produced inside CreatePacket.
        connection().write(packet.rawBytes());
    }

    public void initialize() throws Exception {
        layPipe();
    }

    /**
     * Synchronized, so concurrent initialize calls run one after another. Each call opens a fresh
     * pipe and replaces both workers.
     */
    private synchronized void layPipe() throws Exception {
        Pipe pipe = Pipe.open();
        _inputWorker	= createInputWorker(pipe.sink());
        _outputWorker	= createOutputWorker(pipe.source());
    }

    public void startParsing()
    {
        // Both workers are Threads, and starting a Thread twice throws
        // IllegalThreadStateException, so a second start needs a new initialize first.
        _inputWorker.start();
        _outputWorker.start();
    }
}

package garrarix.dataparser;

import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

import garrarix.librarybtproject.connection.Connection;
import garrarix.parsing.AbstractParser;
import garrarix.parsing.BluetoothTarget;
import garrarix.parsing.ProtocolHandler;
import garrarix.parsing.interfaces.Target;
import garrarix.parsing.packets.Packet;
import garrarix.parsing.types.PacketTypes;

/**
 * The pyrometer's parser: a BluetoothTarget reads the connection into the pipe and a
 * ProtocolHandler decodes the frames for the service's handler. Each start lays a new pipe and new
 * workers, so parsing starts again after a reconnect.
 */
public class DataParser extends AbstractParser<BluetoothTarget, ProtocolHandler> {

    private Connection          _connection;
    private BluetoothTarget     _inputWorker;
    private ProtocolHandler     _outputWorker;

    /**
     * Errors of the input worker go to the parser's handler; the connection itself reports a lost
     * link.
     */
    private final Target.TargetHandler _targetHandler = new Target.TargetHandler() {
        public void reportBack(ByteBuffer item) { }

        public void onException(Exception ex) {
            handler().onException(ex);
        }

        public void onMessage(String msg) {
            handler().onMessage(msg);
        }

        public void onSourceInterrupted() { }
    };

    public DataParser(ParserHandler handler, Pipe pipe, Connection connection) {
        super(handler);
        _connection = connection;
    }

    @Override
    public Connection connection() {
        return _connection;
    }

    public void connection(Connection connection) {
        _connection = connection;
    }

    @Override
    protected BluetoothTarget createInputWorker(Pipe.SinkChannel sink) {
        return _inputWorker = new BluetoothTarget(_targetHandler, sink, _connection);
    }

    @Override
    protected ProtocolHandler createOutputWorker(Pipe.SourceChannel source) {
        return _outputWorker = new ProtocolHandler(source, handler());
    }

    @Override
    public void startParsing() {
        stopParsing();
        try {
            initialize();
        } catch (Exception e) {
            handler().onException(e);
            return;
        }
        super.startParsing();
    }

    public void stopParsing() {
        if (_inputWorker != null)
            _inputWorker.interrupt();
        if (_outputWorker != null)
            _outputWorker.interrupt();
    }

    public void sendHeartbeat() {
        sendCommand(PacketTypes.Types.Heartbeat);
    }

    public void firmwareVersionRequest() {
        getStatus();
    }

    public void sendStatus(byte[] status) {
        sendPacket(Packet.CreatePacket(
                PacketTypes.getPacketType(PacketTypes.getPacketID(PacketTypes.Types.StatusToPyrometer)),
                status));
    }

    public void calibrateFreeze() {
        sendCommand(PacketTypes.Types.CalibrateAtFreezing);
    }

    public void calibrateBoil() {
        sendCommand(PacketTypes.Types.CalibrateAtBoiling);
    }

    /**
     * A single-byte command whose payload is its own packet ID, as getStatus sends.
     */
    private void sendCommand(PacketTypes.Types type) {
        int pid = PacketTypes.getPacketID(type);
        sendPacket(Packet.CreatePacket(PacketTypes.getPacketType(pid), new byte[]{(byte) pid}));
    }
}

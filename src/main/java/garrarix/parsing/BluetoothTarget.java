/*
 * Feeds the pipe from a Connection. Each doWork reads at most 256 bytes and returns them wrapped
 * in a buffer for AbstractTarget.run to write to the sink.
 */
package garrarix.parsing;

import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

import garrarix.librarybtproject.connection.Connection;
import garrarix.parsing.interfaces.Target;

public class BluetoothTarget extends AbstractTarget {

    private static final int    CHUNK_SIZE = 256;
    protected Connection        _connection;

    public BluetoothTarget(
        TargetHandler		handler,
        Pipe.SinkChannel    channel,
        Connection          connection){

        super(channel, handler);
        _connection = connection;
    }

    public final ByteBuffer doWork(){
        ByteBuffer  buffer = null;

        try {
            // A new array is made on each call because the wrapped buffer shares it and may still
            // be in use.
            byte[]  chunk = new byte[CHUNK_SIZE];
            // A length of 0 returns null and the loop reads again; a negative length marks the
            // input ended, which stops AbstractTarget.run.
            int		length = _connection.read(chunk);

            if (length > 0)
                buffer = ByteBuffer.wrap(chunk, 0, length);

            if (length < 0)
                ended(true);
        }
        catch (Exception e) {
            // A read error is reported and null is returned, so the loop carries on.
            handler().onException(e);
        }
        return  buffer;
    }
}

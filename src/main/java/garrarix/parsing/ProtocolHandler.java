/*
 * Reads bytes from the pipe's source side and turns them into packets. Each read lands in
 * _sourceBuffer and is moved into _parsingBuffer. Once at least seven bytes are there, the buffer
 * is parsed with PacketChain until it is drained, and each packet goes to the handler's
 * reportBack. run, copyToParsingBuffer and doWork all work on the same two 64-byte buffers; doWork
 * moves an incomplete packet's bytes back into _sourceBuffer so the next read appends to them.
 */
package garrarix.parsing;

import android.os.Trace;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

import garrarix.parsing.interfaces.Parser;
import garrarix.parsing.packets.Packet;
import garrarix.parsing.packets.PacketChain;

public class ProtocolHandler extends Thread {

    private static final int		    CHUNK_SIZE = 64;
    protected final Parser.ParserHandler _handler;
    protected final ByteBuffer		    _sourceBuffer;
    protected final ByteBuffer		    _parsingBuffer;
    protected final Pipe.SourceChannel  _source;

    public ProtocolHandler(Pipe.SourceChannel source, Parser.ParserHandler handler){

        _handler	    = handler;
        _sourceBuffer	= ByteBuffer.allocateDirect(CHUNK_SIZE);
        _parsingBuffer	= ByteBuffer.allocateDirect(CHUNK_SIZE);
        ((Buffer) _sourceBuffer).clear();
        _source = source;
    }

    private void copyToParsingBuffer(){
        // Example: 40 bytes just read plus 30 already waiting gives 70, which is over 64. So 34
        // bytes are appended one by one, and compact keeps the other 6 at the front of the source
        // buffer.
        int length = _sourceBuffer.position() +
                     _parsingBuffer.position();
        ((Buffer) _sourceBuffer).flip();
        if (length > CHUNK_SIZE) {
            // Only what fits is appended; the rest stays in the source buffer for the next round.
            while (_parsingBuffer.hasRemaining())
                _parsingBuffer.put(_sourceBuffer.get());
            _sourceBuffer.compact();
        }
        else {
            _parsingBuffer.put(_sourceBuffer);
            ((Buffer) _sourceBuffer).clear();
        }
    }

    public void run(){
        int     bytesRead;

        while (!this.isInterrupted() && _source.isOpen())
        {
            try {
                // read appends after whatever compact or doWork left in the buffer.
                bytesRead = _source.read(_sourceBuffer);
            }
            catch (IOException e){
                _handler.onException(e);
                // A failed read counts as zero bytes, and the loop tries again while the pipe is
                // open.
                bytesRead = 0;
            }

            if (-1 != bytesRead) {
                copyToParsingBuffer();

                if (7 <= _parsingBuffer.position()){

                    ((Buffer) _parsingBuffer).flip();

                    while(_parsingBuffer.hasRemaining()) {
                        Packet  packet = doWork();
                        if (null != packet) {
                            Log.i("Pyrometer", "parser " + packet.type + " payload=" + packet.payload.toString());

                            _handler.reportBack(packet);
                            try{
                                Thread.sleep(100);
                            }catch (InterruptedException e){
                                e.printStackTrace();
                                // Keeps the stop request, so the loop ends after this buffer.
                                interrupt();
                            }
                        }
                    }

                    ((Buffer) _parsingBuffer).clear();
                }
            }
            else
                break;      // end of stream: the writing side closed the pipe
        }
    }

    private Packet doWork(){

        Trace.beginSection("ProtocolHandler:doWork");

        Packet	packet;

        ((Buffer) _parsingBuffer).mark();
        // The mark set just above records where this frame starts, for both reset calls below.
        try {
            packet = PacketChain.chain.build(_parsingBuffer);
        }
        catch(BufferUnderflowException ex){
            // Incomplete packet: keep the unread bytes for the next read
            ((Buffer) _parsingBuffer).reset();
            ((Buffer) _sourceBuffer).flip();
            // Bytes that did not fit the parsing buffer follow the incomplete packet.
            _parsingBuffer.compact();
            _parsingBuffer.put(_sourceBuffer);
            ((Buffer) _parsingBuffer).flip();

            ((Buffer) _sourceBuffer).clear();
            // Emptying the parsing buffer here ends the while loop in run, which then clears it;
            // the next read appends to the bytes kept in _sourceBuffer.
            _sourceBuffer.put(_parsingBuffer);

            Trace.endSection();
            return null;
        }

        // Invalid packet: skip one byte and resynchronise
        if (null == packet &&
            _parsingBuffer.hasRemaining()) {
            ((Buffer) _parsingBuffer).reset();
            // Dropping the first byte of the rejected frame lets the next doWork try again one
            // position later.
            _parsingBuffer.get();
        }

        Trace.endSection();
        return packet;
    }
}

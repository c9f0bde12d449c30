/*
 * Base thread for the reading side of the pipe. run calls the subclass's doWork again and again
 * and writes each returned buffer into the sink. It stops when the thread is interrupted, the sink
 * closes or the subclass marks the input ended.
 */
package garrarix.parsing;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;

import garrarix.parsing.interfaces.Target;

public abstract class AbstractTarget extends AbstractWorker<ByteBuffer>
                                     implements Target {

    protected final Pipe.SinkChannel    _sink;
    protected boolean                   _inputEnded = false;

    public AbstractTarget(
        Pipe.SinkChannel	channel,
        TargetHandler		handler){

        super("Source", handler);
        _sink = channel;
    }

    public TargetHandler handler(){
        return (TargetHandler)super.handler();
    }

    protected void ended(boolean ended){
        _inputEnded = ended;
    }

    protected boolean ended(){
        return _inputEnded;
    }

    public final void run(){

        try {
            // A null buffer from doWork is skipped, so a read that yields nothing is simply
            // repeated.
            while (!this.isInterrupted() &&
                    _sink.isOpen() &&
                    !ended())
                pushToSink(doWork());
        }
        catch(Exception e){
            // Any exception ends the loop and is passed to the handler.
            handler().onException(e);
        }
        finally {
            // Runs on every exit, whether normal or through an exception.
            handler().onSourceInterrupted();
        }
    }

    private void pushToSink(ByteBuffer buffer) throws IOException {
        if (null != buffer) {
            // After the write, clear resets position and limit so the buffer can be filled again.
            _sink.write(buffer);
            ((Buffer) buffer).clear();
        }
    }

    protected abstract ByteBuffer doWork();
}

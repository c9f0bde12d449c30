/*
 * Base for named worker threads that hold a WorkHandler for callbacks and leave the unit of work,
 * doWork, to subclasses.
 */
package garrarix.parsing;

import garrarix.parsing.interfaces.Worker;

public abstract class AbstractWorker<T> extends Thread
                                        implements Worker<T> {

    private final WorkHandler<T>        _handler;

    public AbstractWorker(
            String          name,
            WorkHandler<T>  handler){

        super(name);
        _handler = handler;
    }

    public     WorkHandler<T>  handler(){
        return _handler;
    }

    protected abstract T doWork();

}

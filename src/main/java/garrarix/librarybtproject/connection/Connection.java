/*
 * Abstract byte transport that subclasses implement by reading into a buffer and writing arrays.
 */
package garrarix.librarybtproject.connection;

public abstract class Connection {
    public abstract int read(byte[] buffer);
    public abstract void write(byte[] msg);
}

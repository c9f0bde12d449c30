/*
 * Callback that receives a message describing why a source was disrupted.
 */
package garrarix.librarybtproject.bluetooth;

public interface BluetoothStatusHandler {
    void onSourceDisrupted(String errorMessage);
}

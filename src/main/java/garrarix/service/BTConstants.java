/*
 * Values shared by the Bluetooth service: btstate markers and the device names looked up among
 * paired devices or compared with a device's name.
 */
package garrarix.service;

import java.util.UUID;

public class BTConstants {
    public static final int BLUETOOTH_RUNNING = 1;
    public static final int BLUETOOTH_STARTREQUESTED = 5;
    public static final UUID SPP_UUID    = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final String DEVICE_NAME  = "Garrarix P7";
    public static final Object LEGACY_SCALE_DEVICE = "Garrarix LS3";
}

/*
 * Units a raw reading can be converted to; NONE yields 0.
 */
package garrarix.pyrometer.util;

public enum TempUnits {
    NONE, CELSIUS, FAHRENHEIT
}

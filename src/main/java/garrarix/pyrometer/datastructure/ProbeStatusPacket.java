/*
 * Declares a packet type carrying no fields or methods.
 */
package garrarix.pyrometer.datastructure;

public class ProbeStatusPacket {
}

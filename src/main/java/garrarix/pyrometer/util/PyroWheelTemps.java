/*
 * Groups one wheel's three Temperature readings, each created at construction so every slot starts
 * non-null.
 */
package garrarix.pyrometer.util;

public class PyroWheelTemps {
    // Outside, center, inside

    public Temperature[] temp = new Temperature[3];

    public PyroWheelTemps()
    {
        temp[0] = new Temperature();
        temp[1] = new Temperature();
        temp[2] = new Temperature();
    }

}

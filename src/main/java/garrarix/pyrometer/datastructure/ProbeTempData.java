/*
 * Holds a Temperature plus status and counter bytes, each stored as an unsigned int from 0 to 255.
 */
package garrarix.pyrometer.datastructure;

import garrarix.pyrometer.util.Temperature;

public class ProbeTempData {
    public Temperature temperature;
    private int status;
    private int counter;
    
    public ProbeTempData()
    {
        temperature = new Temperature();
    }
    
    public void setStatus(Byte aStatus)
    {
        // Masking with 0xFF drops sign extension: byte -1 becomes 255, not -1.
        status = aStatus.byteValue() & 0xFF;
    }
    
    public void setCounter(Byte aCounter)
    {
        counter = aCounter.byteValue() & 0xFF;

    }
    
    public int getStatus()
    {
        return status;
    }
    
    public int getCounter()
    {
        return counter;
    }
    
}

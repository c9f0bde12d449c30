/*
 * Holds one reading as hundredths of a degree Celsius and turns it into Celsius or Fahrenheit
 * numbers and text. A reading is invalid until setRawTemp is first called; after that it stays
 * valid. While invalid, getTemp throws and getTempString returns "---". formatTemp is static, so
 * callers can format a raw value without an instance.
 */
package garrarix.pyrometer.util;

import java.util.Locale;

public class Temperature {
    private int rawTemp;  // degrees Celsius * 100
    
    private boolean tempValid;
    
    public Temperature() {
        tempValid = false;
    }
    
    public boolean isValid() {
        return tempValid;
    }
    
    public void setRawTemp(int temp) {
        rawTemp = temp;
        tempValid = true;    
    }
    
    public int getRawTemp() {
        return rawTemp;
    }
    
    /**
     * Throws a plain Exception, not a subclass, when no value has been set.
     */
    public double getTemp(TempUnits units) throws Exception {
        if (tempValid)
            return convertUnits(rawTemp ,units);
        else
            throw new Exception("Temp not valid");
    }
    
    public String getTempString(TempUnits units, int tempResolution) {
        String ttv = "---";
        if (tempValid) {
            ttv = formatTemp(rawTemp, units, tempResolution);
        }
        return ttv;
    }
    
    private static double convertUnits(int rawTemp, TempUnits units) {
        // Example: rawTemp 2537 gives 25.37 °C, which converts to 25.37 * 9 / 5 + 32 = 77.666 °F.
        double temp = (rawTemp/100.0);
        switch (units) {
            case CELSIUS:
                // Do Nothing
                break;
            case FAHRENHEIT:
                temp = (temp * 9 / 5) + 32;
                break;
            default:
                temp = 0;
        }       
        return temp;
    }
    
    /**
     * Resolution 1 gives one decimal, 5 rounds to half degrees, 10 gives whole degrees, and any
     * other value gives "NoRes"; the default locale sets the decimal separator.
     */
    public static String formatTemp(int rawTemp, TempUnits units, int temperatureResolution) {
        String textTemp;
        try {
            if (temperatureResolution == 1) {
                    textTemp = String.format(Locale.getDefault(), "%1.1f", convertUnits(rawTemp, units));
                } else {
                    if (temperatureResolution == 5) {
                        // Doubling, rounding and halving snaps to the nearest 0.5: 77.666 becomes
                        // round(155.33) = 155, then 77.5, shown as "77.5".
                        textTemp = String.format(Locale.getDefault(), "%1.1f", ((double)Math.round(convertUnits(rawTemp, units)*2))/2);
                    } else {
                        if (temperatureResolution == 10) {
                            textTemp = String.format(Locale.getDefault(), "%1.0f", convertUnits(rawTemp, units));
                        } else {
                           textTemp = "NoRes";
                        }
                    }                    
                }
        } catch (Exception e) {
            e.printStackTrace(); 
            textTemp = "===";
        }
        return textTemp;
    }
}

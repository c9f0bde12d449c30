/*
 * Holds app-wide state in static fields and copies it to and from the default SharedPreferences.
 * Settings (system id, units, selected car, anticipation) and live data (current wheel and
 * position, auto sequence, and twelve raw wheel temperatures kept in currentPdi) each have a read
 * method and a write method. The update methods overwrite the static fields, so they must run
 * before those fields are relied on. The write methods batch every change into one editor and
 * commit with apply.
 */
package garrarix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;

import garrarix.pyrometer.util.PyroDataItem;
import garrarix.pyrometer.util.TempUnits;

public class StorageFactory {

    public static PyroDataItem currentPdi = new PyroDataItem();
    public static TempUnits units;
    public static int resolution;
    public static boolean auto_sequence;
    public static int selectedCar;
    public static int currentWheel;
    public static int currentPosition;
    public static int selectedRowId =0;
    public static boolean anticipationEnabled;
    public static boolean demoMode;

    /**
     * Kept as an unsigned 16-bit char; getSysIdString shows it as four uppercase hex digits, so
     * 0x0101 becomes "0101".
     */
    static char sysId;


    public static String getSysIdString(){
        return String.format("%04X",(int)sysId);
    }

    public static char getSysIdChar(){ return sysId; }

    public static void setSysId(String sysId) {
        // Parses as hex and throws NumberFormatException on text that is not hex; "12345" gives
        // 0x00012345, and its low bytes 0x23 and 0x45 make the char 0x2345.
        int integerId = Integer.parseInt(sysId.trim(),16);
        // Keep only the low two bytes of the parsed hex value
        byte[] bytes = ByteBuffer.allocate(4).putInt(integerId).array();
        StorageFactory.sysId = ByteBuffer.wrap(new byte[]{bytes[2],bytes[3]}).getChar();
    }

    public static void updateSettingsFromPreferences(Context context){
        final int defSysId = 0x0101;
        int tempSysId;

        //Read shared preferences to get a settings values
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        tempSysId = prefs.getInt("SysId",defSysId);
        // Rebuilds the char from the low 16 bits of the stored int, matching
        // writeSettingsToPreferences, which stores the char widened to an int in the range 0 to
        // 65535.
        StorageFactory.sysId = ByteBuffer.wrap(new byte[]{(byte)((tempSysId&0xff00)>>8),(byte)(tempSysId&0xff)}).getChar();

        // A missing or empty value means Celsius and any other string means Fahrenheit, which
        // mirrors the "" or "Fahrenheit" written back.
        units = (prefs.getString("Units","").equals(""))?TempUnits.CELSIUS:TempUnits.FAHRENHEIT;


        // Resolution is fixed here and is never read from or written to preferences.
        StorageFactory.resolution = 10;


        StorageFactory.selectedCar = prefs.getInt("SelectedCar",1);

        StorageFactory.anticipationEnabled = prefs.getBoolean("Anticipation",true);

    }


    public static void updateDataFromPreferences(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults apply on first run, when no key exists yet.
        currentWheel= prefs.getInt("CurrentWheel",0);
        currentPosition= prefs.getInt("CurrentPosition",0);
        auto_sequence= prefs.getBoolean("AutoSequence",true);

        // Wheel indexes 0 to 3 map to RF, RR, LR and LF, and locations 0 to 2 map to Outside,
        // Center and Inside; these keys must match the write side exactly.
        ReadTempPreferenceWrapper(prefs,"RF Outside",0,0);
        ReadTempPreferenceWrapper(prefs,"RF Center",0,1);
        ReadTempPreferenceWrapper(prefs,"RF Inside",0,2);

        ReadTempPreferenceWrapper(prefs,"RR Outside",1,0);
        ReadTempPreferenceWrapper(prefs,"RR Center",1,1);
        ReadTempPreferenceWrapper(prefs,"RR Inside",1,2);

        ReadTempPreferenceWrapper(prefs,"LR Outside",2,0);
        ReadTempPreferenceWrapper(prefs,"LR Center",2,1);
        ReadTempPreferenceWrapper(prefs,"LR Inside",2,2);

        ReadTempPreferenceWrapper(prefs,"LF Outside",3,0);
        ReadTempPreferenceWrapper(prefs,"LF Center",3,1);
        ReadTempPreferenceWrapper(prefs,"LF Inside",3,2);

    }

    public static void writeSettingsToPreferences(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Write settings to shared prefs
        editor.putInt("SysId",StorageFactory.sysId);
        editor.putString("Units",(StorageFactory.units==TempUnits.CELSIUS)?"":"Fahrenheit");
        editor.putInt("SelectedCar",selectedCar);
        editor.putBoolean("Anticipation",anticipationEnabled);

        // Apply the settings changes
        editor.apply();
    }

    public static void writeDataToPreferences(Context context){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("CurrentPosition",currentPosition);
        editor.putInt("CurrentWheel",currentWheel);
        editor.putBoolean("AutoSequence",auto_sequence);

        WriteTempPreferenceWrapper(editor,"RF Outside",0,0);
        WriteTempPreferenceWrapper(editor,"RF Center",0,1);
        WriteTempPreferenceWrapper(editor,"RF Inside",0,2);

        WriteTempPreferenceWrapper(editor,"RR Outside",1,0);
        WriteTempPreferenceWrapper(editor,"RR Center",1,1);
        WriteTempPreferenceWrapper(editor,"RR Inside",1,2);

        WriteTempPreferenceWrapper(editor,"LR Outside",2,0);
        WriteTempPreferenceWrapper(editor,"LR Center",2,1);
        WriteTempPreferenceWrapper(editor,"LR Inside",2,2);

        WriteTempPreferenceWrapper(editor,"LF Outside",3,0);
        WriteTempPreferenceWrapper(editor,"LF Center",3,1);
        WriteTempPreferenceWrapper(editor,"LF Inside",3,2);

        // Apply the settings changes
        editor.apply();

    }

    /**
     * A missing key keeps whatever currentPdi already holds for that slot; a stored string that is
     * not an integer makes parseInt throw.
     */
    private static void ReadTempPreferenceWrapper(SharedPreferences prefs, String item, int wheel, int location){
        if (prefs.contains(item)){
            currentPdi.setRawWheelTemp(wheel,location,Integer.parseInt(prefs.getString(item,"")));
        }
    }

    /**
     * Invalid temperatures have their key removed, so a later read skips that slot instead of
     * loading an older value.
     */
    private static void WriteTempPreferenceWrapper(SharedPreferences.Editor editor, String item, int wheel, int location){
        if (currentPdi.getTemp(wheel,location).isValid())
            editor.putString(item,String.valueOf(currentPdi.getTemp(wheel,location).getRawTemp()));
        else
            editor.remove(item);
    }

}

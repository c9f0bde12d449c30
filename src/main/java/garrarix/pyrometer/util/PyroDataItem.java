/*
 * Holds one pyrometer memory record: an index, name, notes and a 4 by 3 grid of Temperature
 * objects, with wheels 0 to 3 each holding outside, center and inside readings. Temperatures are
 * read and set by wheel and position. The averaging methods work on raw integer temperatures and
 * format the result through Temperature.formatTemp with the caller's units and resolution. The
 * empty flag marks spacer rows, which the list click handlers skip.
 */
package garrarix.pyrometer.util;

import java.util.Date;

public class PyroDataItem {

    private int index;
    private Date datestamp;

    private String name;
    private String notes;
    private PyroWheelTemps[] wheelTemps = new PyroWheelTemps[4];

    private boolean empty;      //used to indicate empty items in list

    /**
     * Every wheel slot is filled here, so the getters meet a null only if setWheelTemp stores one.
     */
    public PyroDataItem()
    {
        wheelTemps[0] = new PyroWheelTemps();
        wheelTemps[1] = new PyroWheelTemps();
        wheelTemps[2] = new PyroWheelTemps();
        wheelTemps[3] = new PyroWheelTemps();
        empty = false;
    }

    public void setEmpty(boolean inpEmpty)
    {
        empty = inpEmpty;
    }

    public boolean getEmpty()
    {
        return empty;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Replaces the stored reference, so the item then shares inpTemp with the caller; a wheel
     * outside 0 to 3 or a temp index of 3 or more is ignored without notice.
     */
    public void setWheelTemp(int wheel, int temp, Temperature inpTemp)
    {
        if ((wheel < 0) || (wheel >= 4))
        {
            return;
        }
        if (temp >= 3){
            return;
        }
        wheelTemps[wheel].temp[temp] = inpTemp;
    }

    /**
     * Unlike setWheelTemp, these change the existing Temperature objects in place and do no range
     * check, so a bad index throws ArrayIndexOutOfBoundsException.
     */
    public void setRawWheelTemps(int wheel, int o, int c, int i){
        wheelTemps[wheel].temp[0].setRawTemp(o);
        wheelTemps[wheel].temp[1].setRawTemp(c);
        wheelTemps[wheel].temp[2].setRawTemp(i);
    }

    public void setRawWheelTemp(int wheel, int temp, int val){

        wheelTemps[wheel].temp[temp].setRawTemp(val);
    }

    public Temperature getTemp(int wheel, int temp)
    {
        return wheelTemps[wheel].temp[temp];
    }

    public String getTempString(TempUnits units, int res, int wheel, int temp){
        return getTemp(wheel, temp).getTempString(units, res);
    }

    public String getName()
    {
        return name;
    }

    public String getNotes()
    {
        return notes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getDate() {
        return null;
    }

    public String getWheelAvg(int wheel, TempUnits units, int resolution) {

        int avg = getRawAverage(wheel);
        return Temperature.formatTemp(avg, units, resolution);
    }

    /**
     * Integer mean of the three raw readings, truncated: 100, 101 and 103 sum to 304, giving 101.
     */
    private int getRawAverage(int wheel) {
        int avg = 0;
        for (int t = 0; t < 3; t++) {       //FIXME: hardcoded 3
            avg += wheelTemps[wheel].temp[t].getRawTemp();
        }

        avg = avg / 3;
        return avg;
    }

    public boolean isAllTempValid(){

        for (int wheel = 0 ; wheel < 4; wheel++)
            for (int temp = 0; temp < 3; temp++)
                if (!getTemp(wheel, temp).isValid())
                    return false;

        return true;                            //only true if all valid
    }

    public boolean isAnyTempValid(){

        for (int wheel = 0 ; wheel < 4; wheel++)
            for (int temp = 0; temp < 3; temp++)
                if (getTemp(wheel, temp).isValid())
                    return true;

        return false;                            //only false if all invalid
    }


    /**
     * Wheels 0 and 3 form the front, 1 and 2 the rear, 0 and 1 the right, 2 and 3 the left; each
     * pair of truncated wheel averages is averaged again with truncation, so 101 and 98 give 99.
     */
    public String getFrontAvg(TempUnits units, int resolution) {

        int avg = (getRawAverage(0) + getRawAverage(3)) / 2;
        return Temperature.formatTemp(avg, units, resolution);
    }

    public String getRearAvg( TempUnits units, int resolution) {
        int avg = (getRawAverage(1) + getRawAverage(2)) / 2;
        return Temperature.formatTemp(avg, units, resolution);
    }


    public String getRightAvg( TempUnits units, int resolution) {
        int avg = (getRawAverage(0) + getRawAverage(1)) / 2;
        return Temperature.formatTemp(avg, units, resolution);
    }


    public String getLeftAvg( TempUnits units, int resolution) {
        int avg = (getRawAverage(2) + getRawAverage(3)) / 2;
        return Temperature.formatTemp(avg, units, resolution);
    }
}

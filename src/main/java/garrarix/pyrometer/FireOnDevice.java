/*
 * Callbacks through which the activity pushes probe readings, button presses, battery levels and
 * connection events to whichever page fragment is currently selected.
 */
package garrarix.pyrometer;

import garrarix.pyrometer.datastructure.ButtonStatus;
import garrarix.pyrometer.datastructure.ProbeTempData;

public interface FireOnDevice 
{
    void UpdateProbeBatteryValue(byte batteryLevel);
    void UpdateProbeButtonPress(ButtonStatus status);
    void UpdateTempValue(ProbeTempData pTempData);
    void notifyDeviceDisconnected();
    void goDemoMode();
    void updateCarImage();
    void notifyBadSysID();
    void anticipationFinished(int pressTime);
}

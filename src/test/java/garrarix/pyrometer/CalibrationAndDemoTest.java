/*
 * Drives the connected app under Robolectric through RunningApp. One test runs a calibration
 * against the probe stub, checking screen state and the commands the stub receives. The other runs
 * demo mode, which steps through a fixed series of rows as readings are erased or saved and as the
 * page resumes.
 */
package garrarix.pyrometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import garrarix.util.StorageFactory;

/**
 * The calibration screen, and demo mode.
 */
public class CalibrationAndDemoTest extends RunningApp {

    /**
     * Sends one event at (0, 0) with zero times; only the action differs, so a press is held by
     * sending DOWN without UP.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void headerAndFooterTogetherOpenCalibrationWhichRunsFreezingThenBoiling() throws Exception {
        openConnected();
        showPage(3);
        View header = page().findViewById(R.id.top_checkerboard);
        View footer = page().findViewById(R.id.imageViewFooter);
        touch(header, MotionEvent.ACTION_DOWN);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // The header was pressed and never released; the footer is then pressed, released and
        // pressed again before the dialog count is checked.
        touch(footer, MotionEvent.ACTION_DOWN);
        touch(footer, MotionEvent.ACTION_UP);
        touch(footer, MotionEvent.ACTION_DOWN);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCalibrationYes).performClick();

        // Yes starts the calibration activity from main, and the test launches the intent that
        // main recorded as started.
        Activity calibration = Start.launch(shadowOf(main).getNextStartedActivity());
        TextView freezing = calibration.findViewById(R.id.tvCalibrateFreezingResult);
        TextView boiling = calibration.findViewById(R.id.tvCalibrateBoilingResult);
        View boilingButton = calibration.findViewById(R.id.imageButtonCalBoiling);
        // Boiling stays disabled until freezing completes, and is disabled again once boiling
        // completes.
        assertFalse(boilingButton.isEnabled());

        calibration.findViewById(R.id.imageButtonCalFreezing).performClick();
        assertEquals(calibration.getString(R.string.calibrate_freezing_inprogress), freezing.getText().toString());
        assertEquals(calibration.getResources().getColor(R.color.yellow), freezing.getCurrentTextColor());
        // Completion comes later than the click, so the test waits for the completed text before
        // it checks colour and command count.
        await(() -> freezing.getText().toString().equals(calibration.getString(R.string.calibrate_freezing_completed)));
        assertEquals(calibration.getResources().getColor(R.color.green), freezing.getCurrentTextColor());
        assertTrue(boilingButton.isEnabled());
        assertEquals(1, probe.received("CalibrateAtFreezing").size());

        boilingButton.performClick();
        assertEquals(calibration.getString(R.string.calibrate_boiling_inprogress), boiling.getText().toString());
        await(() -> boiling.getText().toString().equals(calibration.getString(R.string.calibrate_boiling_completed)));
        assertFalse(boilingButton.isEnabled());
        assertEquals(1, probe.received("CalibrateAtBoiling").size());

        // After calibration the screen still shows live readings: 6543 shows as 65.
        probe.sendTemperature(1, 0, 6543);
        await(() -> ((TextView) calibration.findViewById(R.id.tvProbeTemp)).getText().toString().equals("65"));
    }

    @Test
    public void demoModeShowsTheDemoValuesAndEachEraseSaveOrResumeLoadsTheNextRow() throws Exception {
        openConnected();
        showPage(3);
        click(R.id.imageViewDemoMode);
        // the page resumes in demo mode
        showPage(1);
        assertEquals("66", text(R.id.tvProbeTemp));
        assertEquals(View.VISIBLE, page().findViewById(R.id.tvDemoText).getVisibility());
        assertEquals(R.drawable.green_circle, imageOf(R.id.ivProbeBattLED));
        // The rows come in order 6510, 7020, 5830, then a fourth whose RF outside shows 80; each
        // erase, save or resume takes the next one.
        assertEquals(6510, firstReading());
        assertEquals("65", text(R.id.current_RF_outside));

        click(R.id.imageButtonErase);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEraseCurrent).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesErase).performClick();
        assertEquals(7020, firstReading());

        tapSlot(R.id.listViewTop, 1);
        click(R.id.imageButtonSaveCurrent);
        // Saving stores the shown readings, 7020, into slot 1, then loads the next row into the
        // current readings.
        assertEquals(5830, firstReading());
        assertEquals(7020, app().getPdiFromIndex(1).getTemp(0, 0).getRawTemp());

        // each page keeps its own place in the rows; the shown one moves on to the fourth
        screen.pause().resume();
        Start.idle(100);
        assertEquals("80", text(R.id.current_RF_outside));

        // four rows: the next one wraps to the first
        click(R.id.imageButtonErase);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEraseCurrent).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesErase).performClick();
        assertEquals(6510, firstReading());
    }

    /**
     * Raw reading at wheel 0, position 0 of the current item, used to tell the demo rows apart.
     */
    private static int firstReading() {
        return StorageFactory.currentPdi.getTemp(0, 0).getRawTemp();
    }
}

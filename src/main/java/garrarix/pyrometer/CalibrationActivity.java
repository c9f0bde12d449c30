/*
 * Runs the two-step probe calibration screen, freezing first and then boiling. Pressing a button
 * shows a yellow in-progress note and sends the request, and device completion messages turn the
 * note green. The boiling button is enabled only between a completed freezing step and a completed
 * boiling step. The screen also shows the live probe temperature and asks for firmware info when
 * created.
 */
package garrarix.pyrometer;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import garrarix.CustomView.CustomTextView;
import garrarix.pyrometer.datastructure.ProbeTempData;
import garrarix.util.StorageFactory;

public class CalibrationActivity extends BasePyroActivity
{
    ImageButton ibCalibrateFreezing;
    ImageButton ibCalibrateBoiling;

    CustomTextView tvCalFreezingResult;
    CustomTextView tvCalBoilingResult;
    CustomTextView tvProbeTemp;

    TextView tvFirmwareInfo;

    /**
     * Both calibration buttons share this listener, told apart by view id.
     */
    View.OnClickListener onClickCalibration = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Show calibration as in progress and send the calibration request
            switch (v.getId())
            {
                case R.id.imageButtonCalFreezing:
                    tvCalFreezingResult.setText(R.string.calibrate_freezing_inprogress);
                    tvCalFreezingResult.setTextColor(getResources().getColor(R.color.yellow));
                    ((PyroApplication)getApplication()).sendCalibrateFreezing();
                    break;
                case R.id.imageButtonCalBoiling:
                	tvCalBoilingResult.setText(R.string.calibrate_boiling_inprogress);
                	tvCalBoilingResult.setTextColor(getResources().getColor(R.color.yellow));
                    ((PyroApplication)getApplication()).sendCalibrateBoiling();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibration_screen);

        // Find and initialize button references
        ibCalibrateFreezing = (ImageButton)findViewById(R.id.imageButtonCalFreezing);
        // The freezing button is never disabled, so freezing can be rerun at any time.
        ibCalibrateFreezing.setOnClickListener(onClickCalibration);

        ibCalibrateBoiling = (ImageButton)findViewById(R.id.imageButtonCalBoiling);
        ibCalibrateBoiling.setOnClickListener(onClickCalibration);
        // Boiling stays disabled until the device reports that freezing calibration is complete.
        ibCalibrateBoiling.setEnabled(false);

        tvCalFreezingResult = (CustomTextView)findViewById(R.id.tvCalibrateFreezingResult);
        tvCalBoilingResult = (CustomTextView)findViewById(R.id.tvCalibrateBoilingResult);
        tvProbeTemp = (CustomTextView)findViewById(R.id.tvProbeTemp);
        // The firmware request sent just after this is answered later by a FirmwareInfo message
        // handled below.
        tvFirmwareInfo = (TextView)findViewById(R.id.tvFirmwareInfo);
        ((PyroApplication)getApplication()).sendFirmwareRequest();

        tvCalFreezingResult.setText("");
        tvCalBoilingResult.setText("");
    }

    @Override
    public void HandleBTMessage(final Message msg) {
        selfRef.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = msg.getData();

                if(bundle.getString("PacketType").contentEquals("ProbeTemperature")) {
                    ProbeTempData p = new ProbeTempData();
                    p.temperature.setRawTemp(bundle.getInt("Temp"));
                    p.setStatus(bundle.getByte("Status"));
                    p.setCounter(bundle.getByte("Counter"));

                    // Only status 0 shows the temperature, in the user's chosen units and
                    // resolution. Any non-zero status shows the unplugged text.
                    if (p.getStatus() == 0) {
                        tvProbeTemp.setText(p.temperature.getTempString(StorageFactory.units, StorageFactory.resolution));
                    } else {
                        tvProbeTemp.setText(getString(R.string.unplugged));
                    }
                } else if(msg.getData().getString("PacketType").contentEquals("CalibrateFreezingComplete")) {
                    tvCalFreezingResult.setText(R.string.calibrate_freezing_completed);
                    // A new freezing result clears any earlier boiling result, and the boiling
                    // button is enabled again for a fresh run.
                    tvCalBoilingResult.setText("");
                    tvCalFreezingResult.setTextColor(getResources().getColor(R.color.green));
                    ibCalibrateBoiling.setEnabled(true);
                } else if(msg.getData().getString("PacketType").contentEquals("CalibrateBoilingComplete")) {
                    tvCalBoilingResult.setText(R.string.calibrate_boiling_completed);
                    tvCalBoilingResult.setTextColor(getResources().getColor(R.color.green));
                    // Disabled again, so another boiling run needs a new freezing completion
                    // first.
                    ibCalibrateBoiling.setEnabled(false);
                } else if(bundle.getString("PacketType").contentEquals("FirmwareInfo")) {
                    // The null check covers a layout without a tvFirmwareInfo view.
                    if(tvFirmwareInfo != null)
                        tvFirmwareInfo.setText(bundle.getString("FirmwareData"));
                }

            }
		});

    }
}

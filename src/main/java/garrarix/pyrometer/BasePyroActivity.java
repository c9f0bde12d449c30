/*
 * Shared base for the app's screens. It sets up the custom toast view and settings, starts the
 * device connection and a once-a-second heartbeat while the screen is in the foreground, and
 * reacts to Bluetooth-off and pairing-error messages. onResume and onPause pair up, creating and
 * cancelling a new heartbeat timer each time. Subclasses set fireOnDeviceValue to the object that
 * should switch to demo mode when the user declines Bluetooth or picks Demo Mode in the pairing
 * dialog. Toast and message work is posted to the UI thread because heartbeat ticks run on the
 * timer's own thread.
 */
package garrarix.pyrometer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import garrarix.librarybtproject.bluetooth.BluetoothConnection;
import garrarix.pyrometer.interfaces.BTMessageHandler;
import garrarix.util.StorageFactory;

public abstract class BasePyroActivity extends FragmentActivity implements BTMessageHandler {

    public static final int REQUEST_ENABLE_BT = 1;

    /**
     * Stays false here, so displayDebugToast returns without showing anything.
     */
    private boolean _showDebugToasts = false;

    private AlertDialog.Builder adbPairingDlg;
    private AlertDialog adPairingDlg;

    //this stores the view of the toast we will use
    View toastView;

    final FragmentActivity selfRef = this;

    Timer heartbeat;
    TimerTask timerTask;
    final int TIMER_DELAY = 1000;

    /**
     * True while the pairing dialog is shown, and cleared by either dialog button.
     */
    boolean dialogDisplaying = false;
    /**
     * Set by subclasses. While it is null, demo-mode switches have no one to notify.
     */
    protected FireOnDevice fireOnDeviceValue= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.toastView = getLayoutInflater().inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));

        StorageFactory.updateSettingsFromPreferences(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause only follows onResume in the activity lifecycle, so both timer fields are set by
        // the time this runs.
        heartbeat.cancel();
        timerTask.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(!StorageFactory.demoMode) {
            ((PyroApplication) getApplication()).startConnection();
        }

        // A cancelled Timer cannot be scheduled again, so each resume builds a fresh timer and
        // task.
        heartbeat = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
            ((PyroApplication)getApplication()).sendHeartbeat();
            displayDebugToast("Heartbeat");
            }
        };
        // The first heartbeat fires one second after resuming, then every 1000 ms at a fixed rate.
        heartbeat.scheduleAtFixedRate(timerTask, TIMER_DELAY, TIMER_DELAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The answer to the Bluetooth setup screen
        if(requestCode == BluetoothConnection.REQUEST_ENABLE_BT) {
            // Bluetooth was granted, so connect and leave demo mode.
            if(resultCode == RESULT_OK) {
                ((PyroApplication) getApplication()).startConnection();
                StorageFactory.demoMode = false;
            }
            // Bluetooth was declined, so fall back to demo mode and tell the current page.
            if(resultCode == RESULT_CANCELED) {
                StorageFactory.demoMode = true;
                if(fireOnDeviceValue != null)
                    fireOnDeviceValue.goDemoMode();
            }
        }
        else super.onActivityResult(requestCode, resultCode, data);
    }

  //  ========= Bluetooth Dialog Code =========
    protected void BluetoothPairingErrorDialog()
    {
        // Builds the dialog once and reuses it, so later calls only show it again.
        if (adPairingDlg == null)
        {
            adbPairingDlg = new AlertDialog.Builder(this);
            adbPairingDlg.setTitle("Bluetooth pairing error");
            // Not cancelable, so the user must choose one of the two buttons.
            adbPairingDlg.setCancelable(false);
			adbPairingDlg.setMessage("No valid Bluetooth pairing found. Exit the Application and pair " +
			"a valid Pyrometer or run in Demo Mode");
            adbPairingDlg.setPositiveButton("Exit Application", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    dialogDisplaying = false;
                    ((PyroApplication)getApplication()).stop();
                    // Ends the app by killing its own process after the application object is
                    // stopped.
                    Process.killProcess(Process.myPid());
                    System.exit(1);
                }
            });
            adbPairingDlg.setNeutralButton("Demo Mode", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    dialogDisplaying = false;
                    StorageFactory.demoMode = true;
                    if(fireOnDeviceValue != null)
                        fireOnDeviceValue.goDemoMode();
                }
            });

            adPairingDlg = adbPairingDlg.create();
        }
        // Skips show when the dialog is already visible, so repeated pairing-error messages do not
        // stack dialogs.
        if (!adPairingDlg.isShowing())
        {
            dialogDisplaying = true;
            adPairingDlg.show();
        }
    }

    public void displayToast(final String message){
        // Posted to the UI thread so it may be called from any thread.
        selfRef.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The single toastView is reused by every call, and each call overwrites its text
                // before showing it.
                TextView tvToastText = (TextView) toastView.findViewById(R.id.tvToastText);
                tvToastText.setText(message);
                Toast mtoast = new Toast(BasePyroActivity.this.getApplicationContext());
                mtoast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                // Shown long and centered vertically, using the shared custom view.
                mtoast.setDuration(Toast.LENGTH_LONG);
                mtoast.setView(toastView);
                mtoast.show();
            }
        });

    }

    public void displayDebugToast(final String message) {
        // Do nothing if we don't want to display debug toasts
        if(!_showDebugToasts) return;

        // Heartbeat ticks call this from the timer thread, hence the post to the UI thread.
        selfRef.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BasePyroActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void HandleBTMessage(final Message msg) {
        selfRef.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle bBT = msg.getData();
                // Messages are told apart by the "PacketType" string in their data bundle. Other
                // types are left to subclasses.
                if (bBT.getString("PacketType").contentEquals("BluetoothOff"))
                {
                    try {
                        //Make sure bluetooth is on, if not, we prompt the user to turn it on
                        BluetoothConnection.CheckBluetoothState(selfRef, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (bBT.getString("PacketType").contentEquals("PairingError")) {
                    //A pairing error prompt to let the user know they should pair with a Pyrometer Device
                     BluetoothPairingErrorDialog();
                }
            }
        });

    }
}

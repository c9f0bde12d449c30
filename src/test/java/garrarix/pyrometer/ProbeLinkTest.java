package garrarix.pyrometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import garrarix.librarybtproject.bluetooth.Constants;
import garrarix.parsing.packets.Packet;
import garrarix.parsing.packets.PacketChain;
import garrarix.parsing.types.PacketTypes;
import garrarix.service.BTParserService;
import garrarix.util.StorageFactory;

/**
 * The probe link from the service to the pages, against the probe stand-in.
 */
public class ProbeLinkTest extends RunningApp {

    @Test
    public void pairedProbeConnectsAndItsTemperatureShowsOnThePageAndCursorCell() throws Exception {
        openConnected();
        // Raw 6543 shows as 65, both in the live probe field and in the RF outside cell the cursor
        // points at after a fresh process.
        probe.sendTemperature(1, 0, 6543);
        await(() -> text(R.id.tvProbeTemp).equals("65") && text(R.id.current_RF_outside).equals("65"));

        // A non-zero second argument makes the page show the unplugged text instead of a number;
        // the counter moves on to 2 so this frame is no gap.
        probe.sendTemperature(2, 1, 6543);
        await(() -> text(R.id.tvProbeTemp).equals(main.getString(R.string.unplugged)));
    }

    @Test
    public void aProbeThatIsOffAtConnectShowsDisconnectedAndIsConnectedOnceSwitchedOn() throws Exception {
        // The probe is paired but off, so the first connect attempt cannot succeed; advancing the
        // fake clock by the Bluetooth timeout lets that attempt end and the page fall back to
        // disconnected.
        pairProbe().setOn(false);
        bluetoothOn();
        openMain();
        Start.idle(Constants.BLUETOOTH_TIMEOUT);
        assertEquals(main.getString(R.string.bt_disconnected), text(R.id.tvProbeTemp));

        probe.setOn(true);
        // Another timeout of fake time gives the service's next attempt a chance to run before the
        // test waits for the link.
        Start.idle(Constants.BLUETOOTH_TIMEOUT);
        await(probe::isConnected);
        probe.sendTemperature(1, 0, 6543);
        await(() -> text(R.id.tvProbeTemp).equals("65"));
    }

    @Test
    public void aDestroyedServiceClosesItsLinkToTheProbe() throws Exception {
        pairProbe();
        bluetoothOn();
        // The service is built on its own rather than through the app, so only its own
        // startConnection and destroy are in play.
        ServiceController<BTParserService> service = Robolectric.buildService(BTParserService.class).create();
        service.get().startConnection();
        await(probe::isConnected);
        service.destroy();
        // No await here: the link must already be closed when destroy returns.
        assertFalse(probe.isConnected());
    }

    @Test
    public void withoutABluetoothAdapterTheMainScreenStillOpens() throws Exception {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openMain();
        assertEquals(4, main.viewPager.getAdapter().getCount());
    }

    @Test
    public void withoutPairingTheErrorDialogOffersDemoMode() throws Exception {
        bluetoothOn();
        openMain();
        // Bluetooth is on but nothing is paired, so opening the main screen leads to the pairing
        // error dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bluetooth pairing error", shadowOf(dialog).getTitle().toString());

        // The neutral button switches to demo mode, which shows 66 with no probe traffic at all.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Start.idle(100);
        assertTrue(StorageFactory.demoMode);
        assertEquals("66", text(R.id.tvProbeTemp));
    }

    @Test
    public void withBluetoothOffTheUserIsAskedAndOkConnects() throws Exception {
        pairProbe();
        openMain();
        // Bluetooth is still off, so opening the main screen asks the user to enable it.
        ShadowActivity.IntentForResult request = awaitEnableRequest();
        // Bluetooth is turned on before the OK result is delivered, as it would be after the user
        // accepts.
        bluetoothOn();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        await(probe::isConnected);
    }

    @Test
    public void withBluetoothOffCancelTurnsOnDemoMode() throws Exception {
        pairProbe();
        openMain();
        ShadowActivity.IntentForResult request = awaitEnableRequest();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Start.idle(100);
        assertTrue(StorageFactory.demoMode);
        assertEquals("66", text(R.id.tvProbeTemp));
    }

    /**
     * Waits until the activity has started the enable-Bluetooth request, takes it off the queue
     * and checks its request code and action; receiveResult answers this same intent.
     */
    private ShadowActivity.IntentForResult awaitEnableRequest() throws InterruptedException {
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(55, request.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        return request;
    }

    @Test
    public void badSystemIdMissedPacketsAndALostLinkShowAndTheServiceReconnects() throws Exception {
        openConnected();
        // A frame with system id 0x0202 instead of the paired 0x0101 makes the page show the bad
        // system id text rather than a reading.
        probe.sendAs((char) 0x0202, "ProbeTemperature", (byte) 1, (byte) 0, (byte) 0, (byte) 0x19, (byte) 0x64);
        await(() -> text(R.id.tvProbeTemp).equals(main.getString(R.string.bad_sysid)));

        // a counter that wraps to 0 is no gap; one that skips is
        for (int counter : new int[]{254, 255, 0, 1})
            probe.sendTemperature(counter, 0, 6000);
        // Counters 254, 255, 0 and 1 run on without a gap, so the last reading, 6000, shows as 60
        // and no toast appears.
        await(() -> text(R.id.tvProbeTemp).equals("60"));
        assertTrue(ShadowToast.getLatestToast() == null);
        // Counter 3 after 1 skips 2: exactly one toast names both counters, and the page keeps 60
        // rather than showing 6100 as 61.
        probe.sendTemperature(3, 0, 6100);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Missed Packet - prevCounter=1 currentCounter=3", toastText());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("60", text(R.id.tvProbeTemp));

        // After the link drops the page shows disconnected, and the service reconnects with no
        // further step from the test; counters may then start again at 1.
        probe.dropLink();
        await(() -> text(R.id.tvProbeTemp).equals(main.getString(R.string.bt_disconnected)));
        await(probe::isConnected);
        probe.sendTemperature(1, 0, 7000);
        await(() -> text(R.id.tvProbeTemp).equals("70"));
    }

    @Test
    public void aRecreatedMainScreenStillShowsTheTemperature() throws Exception {
        openConnected();
        // recreate replaces the activity, and text() reads pages through main, so main must point
        // at the new instance.
        screen.recreate();
        main = (PyroActivity) screen.get();
        Start.idle(100);
        probe.sendTemperature(1, 0, 6543);
        await(() -> text(R.id.tvProbeTemp).equals("65"));
    }

    @Test
    public void batteryLevelSetsTheIconBand() throws Exception {
        openConnected();
        // Each pair is a battery level the probe sends and the drawable expected for it; the
        // lambda captures band, a new effectively final variable on each pass.
        int[][] bands = {{90, R.drawable.green_circle}, {15, R.drawable.yellow_circle},
                {5, R.drawable.red_circle}, {-1, R.drawable.transparent_battery}};
        for (int[] band : bands) {
            probe.send("BatteryLevelPyrometerProbe", (byte) band[0]);
            await(() -> imageOf(R.id.ivProbeBattLED) == band[1]);
        }
    }

    @Test
    public void probeButtonStoresTheLiveReadingMovesTheCursorAndAcknowledges() throws Exception {
        openConnected();
        // With anticipation off, each press stores the live reading at once.
        StorageFactory.anticipationEnabled = false;
        // a press before any reading has nothing to store
        probe.send("PyrometerButtonStatus", (byte) 1, (byte) 0, (byte) 0);
        probe.sendTemperature(1, 0, 6543);
        await(() -> text(R.id.tvProbeTemp).equals("65"));

        // Three presses store 6543 at positions 0, 1 and 2 of wheel 0, each waiting for its
        // acknowledgement; the cursor then moves to wheel 1, position 0.
        pressProbeButton(3);
        for (int position = 0; position < 3; position++)
            assertEquals(6543, StorageFactory.currentPdi.getTemp(0, position).getRawTemp());
        assertEquals("65", text(R.id.current_RF_inside));
        // the auto sequence moves on to RR outside
        assertEquals(1, StorageFactory.currentWheel);
        assertEquals(0, StorageFactory.currentPosition);
        // The first StatusToPyrometer frame the probe received is decoded with the app's own
        // parser and must carry this payload.
        assertArrayEquals(new byte[]{0, 0, 0, 1}, decode(probe.received("StatusToPyrometer").get(0)).payload);
    }

    @Test
    public void withAnticipationTheButtonStoresThePrediction() throws Exception {
        openConnected();
        StorageFactory.anticipationEnabled = true;
        probe.sendTemperature(1, 0, 7000);
        await(() -> text(R.id.tvProbeTemp).equals("70"));
        probe.send("PyrometerButtonStatus", (byte) 1, (byte) 0, (byte) 0);

        // a steady rise: the prediction lies beyond the last reading
        int last = 7000;
        // Counters 2 to 10 send 7040 up to 7200 in steps of 20, so last ends at 7200.
        for (int counter = 2; counter <= 10; counter++)
            probe.sendTemperature(counter, 0, last = 7000 + 20 * counter);
        await(() -> probe.received("StatusToPyrometer").size() == 1);
        int stored = StorageFactory.currentPdi.getTemp(0, 0).getRawTemp();
        // The stored value must lie above 7160, the reading of counter 8, and must not be the last
        // reading, so it was built from readings sent after the press.
        assertTrue("stored " + stored, stored > 7000 + 20 * 8 && stored != last);
    }

    @Test
    public void heartbeatsGoOutEverySecondAndCalibrationShowsTheFirmwareVersion() throws Exception {
        openConnected();
        // Waits in real time rather than advancing the fake clock.
        Thread.sleep(2500);
        List<byte[]> heartbeats = probe.received("Heartbeat");
        assertTrue(heartbeats.size() >= 2);
        Packet heartbeat = decode(heartbeats.get(0));
        assertEquals(PacketTypes.Types.Heartbeat, heartbeat.type.valueType);
        // Each heartbeat carries the app's current system id.
        assertEquals(StorageFactory.getSysIdChar(), heartbeat.systemId);

        Activity calibration = Start.launch(new Intent(RuntimeEnvironment.getApplication(), CalibrationActivity.class));
        // The calibration screen asks for the firmware version once while it opens.
        await(() -> probe.received("FirmwareVersionRequest").size() == 1);
        // the screen asks while it is created; a reply that beats its resume goes to the screen before
        probe.send("FirmwareVersion", "P7 2".getBytes());
        await(() -> ((TextView) calibration.findViewById(R.id.tvFirmwareInfo)).getText().toString().equals("P7 2"));
    }

    /**
     * Decodes a frame the app sent with the app's own rule.
     */
    static Packet decode(byte[] frame) {
        // Parses a copy, so the recorded frame never shares its array with the parser's buffer; a
        // null from the chain means the frame did not parse and fails the test.
        Packet packet = PacketChain.chain.build(ByteBuffer.wrap(Arrays.copyOf(frame, frame.length)));
        assertTrue(packet != null);
        return packet;
    }
}

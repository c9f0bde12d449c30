package garrarix.pyrometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import garrarix.pyrometer.db.PyroMemoryDb;
import garrarix.pyrometer.util.ReversingArrayAdapter;
import garrarix.stubs.PyrometerProbe;

/**
 * Shared steps of the tests that run the whole app: pair the probe, open the main screen, read
 * what the shown page displays.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {

    static final char SYSTEM_ID = 0x0101;

    PyrometerProbe probe;
    PyroActivity main;
    ActivityController<? extends Activity> screen;

    PyrometerProbe pairProbe() throws Exception {
        return probe = PyrometerProbe.pair(SYSTEM_ID, "P7 1");
    }

    static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    PyroActivity openMain() throws Exception {
        screen = Start.launchController(new Intent(RuntimeEnvironment.getApplication(), PyroActivity.class));
        return main = (PyroActivity) screen.get();
    }

    /**
     * Closes the main screen, starts again as a new process (the files stay) and opens it again.
     */
    void restart() throws Exception {
        screen.pause().stop().destroy();
        TestPyroApplication.freshProcess();
        app().dbPyroMemory = new PyroMemoryDb(app());
        app().RefreshPdiList();
        openMain();
    }

    /**
     * Pairs the probe, turns Bluetooth on and opens the main screen once the probe is connected.
     */
    PyroActivity openConnected() throws Exception {
        pairProbe();
        bluetoothOn();
        openMain();
        await(probe::isConnected);
        return main;
    }

    String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    PyroApplication app() {
        return (PyroApplication) main.getApplication();
    }

    View page() {
        return Start.currentPage(main);
    }

    void click(int id) {
        page().findViewById(id).performClick();
        Start.idle(100);
    }

    /**
     * Taps memory slot N (rowId N) in the top list of the shown page.
     */
    void tapSlot(int listId, int slot) {
        ListView list = page().findViewById(listId);
        int blanks = ((ReversingArrayAdapter) list.getAdapter()).getNumBlankItems();
        list.performItemClick(null, blanks + slot - 1, 0);
        Start.idle(100);
    }

    void showPage(int page) {
        main.viewPager.setCurrentItem(page, false);
        Start.idle(300);
    }

    /**
     * The drawable resource an image view on the shown page displays.
     */
    int imageOf(int id) {
        return shadowOf(((ImageView) page().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Presses the probe's button that many times, each time waiting for the app's acknowledgement.
     */
    void pressProbeButton(int times) throws InterruptedException {
        int acks = probe.received("StatusToPyrometer").size();
        for (int press = 1; press <= times; press++) {
            probe.send("PyrometerButtonStatus", (byte) 1, (byte) 0, (byte) 0);
            final int expected = acks + press;
            await(() -> probe.received("StatusToPyrometer").size() == expected);
        }
    }

    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvToastText)).getText().toString();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        Start.waitFor(condition, 5000);
    }
}

package garrarix.pyrometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import garrarix.stubs.PyrometerProbe;

/**
 * The start: runs the app the way Android runs it, with Robolectric as the phone and the probe
 * stand-in from stubs/ paired. It launches the launcher activity, waits out the splash, lets the
 * probe send a few temperatures, saves a picture of the splash and of each of the four pages under
 * target/screens/ and prints where they are and the temperature the main page shows.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final String[] PAGES = {"sunlight", "colour", "averages", "settings"};

    @Test
    public void start() throws Exception {
        PyrometerProbe probe = PyrometerProbe.pair((char) 0x0101, "P7 1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        SplashScreen splash = (SplashScreen) launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        System.out.println("Splash: " + save(splash, "splash"));
        final PyroActivity main = (PyroActivity) afterSplash(splash);

        for (int counter = 1; counter <= 3; counter++)
            probe.sendTemperature(counter, 0, 6400 + 125 * counter);
        final TextView probeTemp = currentPage(main).findViewById(R.id.tvProbeTemp);
        waitFor(() -> probeTemp.getText().toString().matches("[0-9]+"), 5000);

        for (int page = 0; page < PAGES.length; page++) {
            main.viewPager.setCurrentItem(page, false);
            idle(300);
            System.out.println("Page " + page + " (" + PAGES[page] + "): " + save(main, "page" + page + "-" + PAGES[page]));
        }
        System.out.println("Probe temperature on the main page: " + probeTemp.getText());
    }

    /**
     * The page the pager shows.
     */
    public static View currentPage(PyroActivity main) {
        return main.pageAdapter.getItem(main.viewPager.getCurrentItem()).getView();
    }

    /**
     * Creates, starts and resumes the activity that the intent names, as Android does, after the
     * main thread's earlier messages (such as the service connection).
     */
    public static Activity launch(Intent intent) throws Exception {
        return launchController(intent).get();
    }

    public static ActivityController<? extends Activity> launchController(Intent intent) throws Exception {
        idle(0);
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> started = Robolectric.buildActivity(activity, intent).setup();
        idle(100);
        return started;
    }

    /**
     * Waits for the splash to open the next activity, and opens it.
     */
    public static Activity afterSplash(Activity splash) throws Exception {
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000);
        return launch(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * Runs the main thread's due work and lets the fake clock move on by that many milliseconds.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Keeps the main thread running until the condition holds; fails after timeoutMillis.
     */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /**
     * Draws the activity's window into target/screens/NAME.png.
     */
    public static File save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}

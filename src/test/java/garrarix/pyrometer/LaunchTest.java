/*
 * Starts the app from its launcher intent and checks the splash screen's version label against the
 * package's versionName. It then follows the splash to the main activity and visits each of its
 * four pages.
 */
package garrarix.pyrometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher shows the version, then the four-page main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashShowsVersionThenMainScreenWithFourPages() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashScreen splash = (SplashScreen) Start.launch(launcher);
        String versionName = splash.getPackageManager().getPackageInfo(splash.getPackageName(), 0).versionName;
        assertEquals("Version " + versionName, ((TextView) splash.findViewById(R.id.textViewVersion)).getText().toString());

        // Start.afterSplash yields the next activity, and by then the splash has to be finishing.
        PyroActivity main = (PyroActivity) Start.afterSplash(splash);
        assertTrue(splash.isFinishing());
        assertEquals(4, main.viewPager.getAdapter().getCount());
        for (int page = 0; page < 4; page++) {
            // Each page is selected without smooth scrolling and then idled, so it can be created
            // before it is looked up.
            main.viewPager.setCurrentItem(page, false);
            Start.idle(100);
            assertNotNull(Start.currentPage(main));
        }
    }
}

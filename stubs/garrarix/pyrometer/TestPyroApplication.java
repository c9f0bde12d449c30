package garrarix.pyrometer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import garrarix.service.BTParserService;

/**
 * Host stand-in: plays Android's part in binding the service. Robolectric runs this class in place
 * of PyroApplication (Test + the manifest's application class). It creates BTParserService and
 * registers its binder before PyroApplication.onCreate binds it, as Android would.
 */
public class TestPyroApplication extends PyroApplication {

    @Override
    public void onCreate() {
        BTParserService service = Robolectric.setupService(BTParserService.class);
        Intent intent = new Intent(this, BTParserService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BTParserService.class), service.onBind(intent));
        super.onCreate();
    }
}

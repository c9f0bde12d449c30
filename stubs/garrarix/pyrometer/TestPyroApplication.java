package garrarix.pyrometer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import garrarix.pyrometer.db.AppDatabase;
import garrarix.pyrometer.fragments.SettingsFragment;
import garrarix.pyrometer.util.PyroDataItem;
import garrarix.service.BTParserService;
import garrarix.util.StorageFactory;

/**
 * Host stand-in: plays Android's part in binding the service. Robolectric runs this class in place
 * of PyroApplication (Test + the manifest's application class). It creates BTParserService and
 * registers its binder before PyroApplication.onCreate binds it, as Android would. Robolectric
 * keeps the app's statics from one test to the next, so it first clears them as a new process
 * would.
 */
public class TestPyroApplication extends PyroApplication {

    @Override
    public void onCreate() {
        freshProcess();
        BTParserService service = Robolectric.setupService(BTParserService.class);
        Intent intent = new Intent(this, BTParserService.class);
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BTParserService.class), service.onBind(intent));
        super.onCreate();
    }

    /**
     * The app's statics as a new process has them: no open database, no settings, readings or
     * selection, and no calibration dialog.
     */
    public static void freshProcess() {
        StorageFactory.currentPdi = new PyroDataItem();
        StorageFactory.selectedRowId = 0;
        StorageFactory.units = null;
        StorageFactory.resolution = 0;
        StorageFactory.auto_sequence = false;
        StorageFactory.selectedCar = 0;
        StorageFactory.currentWheel = 0;
        StorageFactory.currentPosition = 0;
        StorageFactory.anticipationEnabled = false;
        StorageFactory.demoMode = false;
        setStatic(StorageFactory.class, "sysId", (char) 0);
        setStatic(AppDatabase.class, "database", null);
        setStatic(SettingsFragment.class, "inCalibrationDialog", false);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

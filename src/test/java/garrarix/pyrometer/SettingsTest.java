/*
 * Checks that settings changed on page 3 take effect on the other pages at once and come back
 * after restart(), which clears the app's statics as a new process would and reopens the main
 * screen. It also covers a custom car picture read from external storage and how the system code
 * text is parsed, saved to preferences and read back.
 */
package garrarix.pyrometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import garrarix.pyrometer.util.TempUnits;
import garrarix.util.StorageFactory;

/**
 * The settings page takes effect at once and comes back after a restart.
 */
public class SettingsTest extends RunningApp {

    @Test
    public void settingsTakeEffectAtOnceAndComeBackAfterARestart() throws Exception {
        openConnected();
        // A reading at wheel 0, position 0 and the cursor at position 1 are set directly so the
        // restart can show they were kept.
        StorageFactory.currentPdi.setRawWheelTemp(0, 0, 6543);
        StorageFactory.currentPosition = 1;
        showPage(3);
        click(R.id.imageViewUnitEnglish);
        click(R.id.imageViewKart);
        // click idles the main looper for 100 ms after each tap, so the radio images and
        // StorageFactory already reflect it when read.
        click(R.id.imageViewAnticipation);
        assertEquals(R.drawable.radiobtn_on, imageOf(R.id.imageViewUnitEnglish));
        assertEquals(R.drawable.radiobtn_off, imageOf(R.id.imageViewUnitMetric));
        assertFalse(StorageFactory.anticipationEnabled);

        click(R.id.buttonChangeCode);
        // The dialog's own change-code button unlocks the password field; typing four hex digits
        // sets the system id at once and locks the field again.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonChangeCode).performClick();
        EditText code = page().findViewById(R.id.editTextPassword);
        assertTrue(code.isEnabled());
        code.setText("1A2B");
        assertEquals((char) 0x1A2B, StorageFactory.getSysIdChar());
        assertFalse(code.isEnabled());

        // the other pages follow at once
        showPage(1);
        assertEquals(R.drawable.kart_car, imageOf(R.id.imageViewCar));
        // A frame with the new system id is accepted: raw 6543 is 65.43 C, which is 149.77 F and
        // shows as 150 now that units are English.
        probe.sendAs((char) 0x1A2B, "ProbeTemperature", (byte) 1, (byte) 0, (byte) 0, (byte) 0x19, (byte) 0x8F);
        await(() -> text(R.id.tvProbeTemp).equals("150"));             // 65.43 C
        showPage(2);
        assertEquals(R.drawable.kart_car_temp_averages_screen, imageOf(R.id.ivCarImage));

        // restart keeps the files, so every value checked below comes from preferences and the
        // database rather than from memory.
        restart();
        assertEquals(TempUnits.FAHRENHEIT, StorageFactory.units);
        assertEquals(4, StorageFactory.selectedCar);
        assertFalse(StorageFactory.anticipationEnabled);
        assertEquals((char) 0x1A2B, StorageFactory.getSysIdChar());
        assertEquals(6543, StorageFactory.currentPdi.getTemp(0, 0).getRawTemp());
        assertEquals(0, StorageFactory.currentWheel);
        assertEquals(1, StorageFactory.currentPosition);
        assertEquals("150", text(R.id.current_RF_outside));
        showPage(3);
        assertEquals("1A2B", ((EditText) page().findViewById(R.id.editTextPassword)).getText().toString());
        assertEquals(R.drawable.radiobtn_on, imageOf(R.id.imageViewKart));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // decodes the file for real
    public void customCarComesFromExternalStorageOrFallsBackToTheStockCar() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openConnected();
        showPage(3);
        click(R.id.imageViewCustomCar);
        showPage(1);
        // Without customcar.png on external storage, the custom choice falls back to the stock car
        // picture.
        assertEquals(R.drawable.stock_car, imageOf(R.id.imageViewCar));

        File folder = new File(Environment.getExternalStorageDirectory(), "Garrarix");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "customcar.png"))) {
            // A 200 by 100 PNG written into the Garrarix folder where the app looks for the custom
            // car.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        showPage(3);
        click(R.id.imageViewCustomCar);
        showPage(1);
        Drawable car = ((ImageView) page().findViewById(R.id.imageViewCar)).getDrawable();
        // The picture is shown scaled to 80 by 40, two fifths each way, which keeps its 2:1 shape.
        assertEquals(80, ((BitmapDrawable) car).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) car).getBitmap().getHeight());
    }

    @Test
    public void systemCodeIsReadAsHexAndStoredAsItsValue() throws Exception {
        openMain();
        // Surrounding spaces are accepted and the text is read as hex; of the five digits only
        // 0x2345 is kept, and the string form gives it back as four digits.
        StorageFactory.setSysId(" 12345 ");
        assertEquals((char) 0x2345, StorageFactory.getSysIdChar());
        assertEquals("2345", StorageFactory.getSysIdString());

        StorageFactory.setSysId("1234");
        StorageFactory.selectedCar = 3;
        StorageFactory.writeSettingsToPreferences(main);
        // Preferences hold the id as an int under SysId, not as text.
        assertEquals(0x1234, PreferenceManager.getDefaultSharedPreferences(main).getInt("SysId", 0));
        StorageFactory.setSysId("0");
        // Reading preferences back overwrites the in-memory values, so the 0 set just before
        // becomes 0x1234 again and the car becomes 3.
        StorageFactory.updateSettingsFromPreferences(main);
        assertEquals((char) 0x1234, StorageFactory.getSysIdChar());
        assertEquals(3, StorageFactory.selectedCar);
    }
}

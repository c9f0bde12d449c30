/*
 * Exercises memory handling on a connected app: the wheel and position cursor in StorageFactory,
 * saving and erasing between the current readings and the 20 stored slots, the two mirrored slot
 * lists, the name and notes dialog, the averages page and CSV export. Stored values are checked
 * through the application's slot list, often after a restart, to show they persist.
 */
package garrarix.pyrometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import garrarix.pyrometer.db.AppDatabase;
import garrarix.pyrometer.util.PyroDataItem;
import garrarix.pyrometer.util.ReversingArrayAdapter;
import garrarix.util.StorageFactory;

/**
 * The cursor, the memory slots and their dialogs, and the averages page.
 */
public class MemoryTest extends RunningApp {

    /**
     * Fills all twelve cells of the current item: wheel w gets base + 100w, then +10 and +20, so
     * base 6000 gives 6000, 6010, 6020 on wheel 0 and 6300, 6310, 6320 on wheel 3.
     */
    private static void fillCurrent(int base) {
        for (int wheel = 0; wheel < 4; wheel++)
            StorageFactory.currentPdi.setRawWheelTemps(wheel, base + 100 * wheel, base + 100 * wheel + 10, base + 100 * wheel + 20);
    }

    /**
     * Clicks a view in the newest dialog, then idles so the click takes effect before the next
     * assertion.
     */
    private static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Start.idle(100);
    }

    /**
     * Finds a slot by its index field, not by its place in the list; a missing slot fails the
     * test.
     */
    private PyroDataItem slot(int slot) {
        for (PyroDataItem pdi : app().getPdiList())
            if (pdi.getIndex() == slot)
                return pdi;
        throw new AssertionError("no slot " + slot);
    }

    @Test
    public void wheelButtonsAskBeforeClearingAWheelAndBackUpClearsTheCellItLeaves() throws Exception {
        openConnected();
        StorageFactory.anticipationEnabled = false;
        click(R.id.btnLF);
        assertEquals(3, StorageFactory.currentWheel);
        assertEquals(0, StorageFactory.currentPosition);
        assertFalse(StorageFactory.auto_sequence);

        StorageFactory.currentPdi.setRawWheelTemp(1, 0, 6100);
        // Wheel 1 now holds a reading, so pressing RR asks before clearing it; No leaves both the
        // wheel and the reading as they were.
        click(R.id.btnRR);
        clickInDialog(R.id.buttonOverwriteNo);
        assertEquals(3, StorageFactory.currentWheel);
        assertTrue(StorageFactory.currentPdi.getTemp(1, 0).isValid());
        click(R.id.btnRR);
        clickInDialog(R.id.buttonOverwrite);
        assertEquals(1, StorageFactory.currentWheel);
        assertFalse(StorageFactory.currentPdi.getTemp(1, 0).isValid());

        probe.sendTemperature(1, 0, 6200);
        pressProbeButton(2);
        assertEquals(2, StorageFactory.currentPosition);
        // Two back-ups go from position 2 to 0: the cell at position 1 is cleared, while position
        // 0 keeps 6200.
        click(R.id.imageButtonBackUp);
        click(R.id.imageButtonBackUp);
        assertEquals(0, StorageFactory.currentPosition);
        assertFalse(StorageFactory.currentPdi.getTemp(1, 1).isValid());
        assertEquals(6200, StorageFactory.currentPdi.getTemp(1, 0).getRawTemp());
        click(R.id.imageButtonBackUp);
        assertEquals(main.getString(R.string.toast_backup_past_current), toastText());
    }

    @Test
    public void bothListsShowTheSlotsMirroredAndATapSelectsOne() throws Exception {
        openConnected();
        assertEquals(20, app().getPdiList().size());
        ListView top = page().findViewById(R.id.listViewTop);
        ListView bottom = page().findViewById(R.id.listViewBottom);
        ReversingArrayAdapter topRows = (ReversingArrayAdapter) top.getAdapter();
        ReversingArrayAdapter bottomRows = (ReversingArrayAdapter) bottom.getAdapter();
        // Both adapters pad with the same number of blank rows, which show '**' as their index.
        int blanks = bottomRows.getNumBlankItems();
        assertTrue(blanks > 0 && topRows.getNumBlankItems() == blanks);

        // top: blanks first, then slots 1 up; bottom: slots 20 down, then the blanks
        assertEquals("**", rowIndex(topRows, top, 0));
        assertEquals("1", rowIndex(topRows, top, blanks));
        assertEquals("20", rowIndex(bottomRows, bottom, 0));
        assertEquals("1", rowIndex(bottomRows, bottom, 19));
        assertEquals("**", rowIndex(bottomRows, bottom, 20));

        tapSlot(R.id.listViewTop, 3);
        assertEquals(3, StorageFactory.selectedRowId);
        bottom.performItemClick(null, 15, 0);   // slot 20 - 15 = 5
        assertEquals(5, StorageFactory.selectedRowId);
    }

    /**
     * Builds the row view for an adapter position and reads its index label.
     */
    private static String rowIndex(ReversingArrayAdapter rows, ListView list, int position) {
        View row = rows.getView(position, null, list);
        return ((TextView) row.findViewById(R.id.temp_index)).getText().toString();
    }

    @Test
    public void listsWaitForAMeasuredRowAndOpenWithNoSlots() throws Exception {
        PyroApplication app = (PyroApplication) RuntimeEnvironment.getApplication();
        ListView list = new ListView(app);
        // A fresh adapter outside any screen, given a list height of 300 and no divider, to see
        // how it counts blank rows.
        ReversingArrayAdapter rows = new ReversingArrayAdapter(app.getResources(), false, app,
                R.layout.temp_row_view, new ArrayList<>(app.getPdiList()), true);
        rows.setLVHeight(300);
        rows.setDividerHeight(0);
        assertEquals(View.INVISIBLE, rows.getView(0, null, list).getVisibility());  // not measured yet
        View measured = rows.getView(0, null, list);
        // Laying the row out at height 20 and handing it back as the convert view lets the adapter
        // measure it: 300 / 20 - 1 = 14 blank rows.
        measured.layout(0, 0, 100, 20);
        rows.getView(0, measured, list);
        assertEquals(300 / 20 - 1, rows.getNumBlankItems());

        // With every slot removed from the database and the list refreshed, the opened screen
        // shows no rows, blanks included.
        for (PyroDataItem pdi : app.getPdiList())
            app.dbPyroMemory.removePyroDataItem(pdi);
        app.RefreshPdiList();
        openConnected();
        assertEquals(0, ((ListView) page().findViewById(R.id.listViewTop)).getCount());
    }

    @Test
    public void saveStoresIntoTheSelectedSlotAsksBeforeOverwritingAndSurvivesARestart() throws Exception {
        openConnected();
        // With no slot selected, save shows a prompt to choose one.
        click(R.id.imageButtonSaveCurrent);
        assertEquals(main.getString(R.string.toast_choose_memory_item), toastText());

        tapSlot(R.id.listViewTop, 3);
        fillCurrent(6000);
        // The first save into an empty slot needs no confirmation: slot 3 gets fillCurrent's
        // values, the current readings are cleared and the selection stays on 3.
        click(R.id.imageButtonSaveCurrent);
        assertEquals(6010, slot(3).getTemp(0, 1).getRawTemp());
        assertFalse(StorageFactory.currentPdi.isAnyTempValid());
        assertEquals(3, StorageFactory.selectedRowId);

        fillCurrent(7000);
        click(R.id.imageButtonSaveCurrent);
        assertEquals("Memory 3 holds readings. Overwrite it?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirmSaveDlgText)).getText().toString());
        clickInDialog(R.id.btnSave);

        // After the restart, slot 3 holds the second fill: 7000 + 10 at wheel 0, position 1, and
        // 7000 + 300 + 20 at wheel 3, position 2, while slot 4 stays empty.
        restart();
        assertEquals(7010, slot(3).getTemp(0, 1).getRawTemp());
        assertEquals(7320, slot(3).getTemp(3, 2).getRawTemp());
        assertFalse(slot(4).isAnyTempValid());
    }

    @Test
    public void theSharedDatabaseClosesWithItsLastCloseAndOpensAgain() {
        AppDatabase database = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.open();                    // the app's PyroMemoryDb holds the first open
        // Opens and closes nest: with the app's open still held, one close leaves the database
        // open and the next one closes it; open then works again.
        database.close();
        assertTrue(database.isOpen());
        database.close();
        assertFalse(database.isOpen());
        database.open();
        assertTrue(database.isOpen());
    }

    @Test
    public void eraseClearsTheCurrentReadingsOrTheSelectedSlotAfterTwoConfirmations() throws Exception {
        openConnected();
        fillCurrent(6000);
        click(R.id.imageButtonErase);
        // The first dialog picks what to erase and changes nothing; the readings are cleared at
        // the second confirmation.
        clickInDialog(R.id.btnEraseCurrent);
        assertTrue(StorageFactory.currentPdi.isAllTempValid());
        clickInDialog(R.id.btnYesErase);
        assertFalse(StorageFactory.currentPdi.isAnyTempValid());

        tapSlot(R.id.listViewTop, 2);
        fillCurrent(6000);
        click(R.id.imageButtonSaveCurrent);
        // With slot 2 selected, the erase prompt names it as the other choice.
        click(R.id.imageButtonErase);
        assertEquals("Erase the current readings or memory 2?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvEraseDlgText)).getText().toString());
        clickInDialog(R.id.btnEraseMemory);
        assertTrue(slot(2).isAllTempValid());
        clickInDialog(R.id.btnYesErase);
        restart();
        assertFalse(slot(2).isAnyTempValid());
    }

    @Test
    public void notesDialogFiltersTheNameAndSavesBoth() throws Exception {
        openConnected();
        click(R.id.imageButtonNotes);
        assertEquals(main.getString(R.string.toast_notes_noselectedtemps), toastText());

        tapSlot(R.id.listViewTop, 4);
        click(R.id.imageButtonNotes);
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("NameNotes")).getDialog();
        assertEquals("Memory: 4", ((TextView) dialog.findViewById(R.id.NN_MemoryIndexText)).getText().toString());
        // a styled paste of the end of a text: the colon goes, the style stays within the name
        SpannableString pasted = new SpannableString("Qualifying lap: 2");
        pasted.setSpan(new StyleSpan(Typeface.BOLD), 0, pasted.length(), 0);
        ((EditText) dialog.findViewById(R.id.NN_editTextName)).getText().append(pasted, 11, pasted.length());
        assertEquals("lap 2", ((TextView) dialog.findViewById(R.id.NN_editTextName)).getText().toString());
        ((TextView) dialog.findViewById(R.id.NN_editTextName)).setText("a|b\\c/d?e*f<g\"h:i>j\nk0123456789");
        ((TextView) dialog.findViewById(R.id.NN_editTextNotes)).setText("Dry track, 24 C");
        dialog.findViewById(R.id.NN_buttonSave).performClick();
        Start.idle(100);

        restart();
        assertEquals("abcdefghijk0123", slot(4).getName());
        assertEquals("Dry track, 24 C", slot(4).getNotes());
    }

    @Test
    public void averagesPageShowsTheSelectedSlotsAveragesAndTheCar() throws Exception {
        openConnected();
        // Slot 1 fills every wheel, while slot 2 fills only the RF wheel, for the incomplete case
        // at the end.
        PyroDataItem full = new PyroDataItem();
        full.setIndex(1);
        full.setRawWheelTemps(0, 6000, 6100, 6201);     // RF 6100.33 -> 61
        full.setRawWheelTemps(1, 5000, 5000, 5000);     // RR 50
        full.setRawWheelTemps(2, 5400, 5400, 5400);     // LR 54
        full.setRawWheelTemps(3, 6001, 6001, 6001);     // LF 60
        app().dbPyroMemory.UpdatePdi(full);
        PyroDataItem partial = new PyroDataItem();
        partial.setIndex(2);
        partial.setRawWheelTemps(0, 6000, 6000, 6000);
        app().dbPyroMemory.UpdatePdi(partial);
        app().RefreshPdiList();

        showPage(2);
        tapSlot(R.id.lvTop, 1);
        assertEquals("61", text(R.id.tvRFTemp));
        assertEquals("50", text(R.id.tvRRTemp));
        assertEquals("54", text(R.id.tvLRTemp));
        assertEquals("60", text(R.id.tvLFTemp));
        assertEquals("61", text(R.id.tvFrontAvgTemp));   // (6100 + 6001) / 2 = 6050 -> 61
        assertEquals("52", text(R.id.tvRearAvgTemp));    // 5200
        assertEquals("56", text(R.id.tvRightAvgTemp));   // 5550
        assertEquals("57", text(R.id.tvLeftAvgTemp));    // 5700.5 -> 5700

        assertEquals(R.drawable.stock_car_temp_averages_screen, imageOf(R.id.ivCarImage));

        // Slot 2 has RF readings, yet RF and the front average both show ---.
        tapSlot(R.id.lvTop, 2);
        assertEquals("---", text(R.id.tvRFTemp));
        assertEquals("---", text(R.id.tvFrontAvgTemp));
    }

    @Test
    public void csvExportsWriteEverySlotOrTheSelectedOne() throws Exception {
        // Mounted storage lets the exports create their files; removing it at the end makes the
        // export fail with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openConnected();
        tapSlot(R.id.listViewTop, 2);
        fillCurrent(6000);
        click(R.id.imageButtonSaveCurrent);
        fillCurrent(7000);
        showPage(3);

        click(R.id.SaveAlltoCSVFile);
        File folder = new File(Environment.getExternalStorageDirectory(), "Garrarix");
        List<String> all = Files.readAllLines(new File(folder, "GarrarixTempDumpAll.csv").toPath());
        // One header line, one line for the current readings, then one line per slot.
        assertEquals(1 + 1 + 20, all.size());
        assertTrue(all.get(0).startsWith("Mem Index, Name, RF Outside, RF Center, RF Inside, RR Outside"));
        // The current readings come first, with index 0 and a quoted name, whereas slot 2's empty
        // name leaves an empty field.
        assertEquals("0,\"Current Temps\",70,70,70,71,71,71,72,72,72,73,73,73,70,71,72,73,72,72,71,73,", all.get(1));
        // Twelve readings in whole units (6000, 6010 and 6020 all give 60), then eight values that
        // agree with the four wheel averages and with the front, rear, right and left averages:
        // front (6010 + 6310) / 2 = 6160 gives 62, and right (6010 + 6110) / 2 = 6060 gives 61.
        String slot2 = "2,,60,60,60,61,61,61,62,62,62,63,63,63,60,61,62,63,62,62,61,63,";
        // Slot 2 is the third data line, after the current readings and slot 1.
        assertEquals(slot2, all.get(3));

        click(R.id.SaveSelectedtoCSVFile);
        // The selected export names its file after the slot index and holds the header and that
        // slot's line.
        List<String> selected = Files.readAllLines(new File(folder, "2_TempData.csv").toPath());
        assertEquals(2, selected.size());
        assertEquals(slot2, selected.get(1));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.SaveAlltoCSVFile);
        assertEquals("CSV InitFile Error", toastText());
    }

}

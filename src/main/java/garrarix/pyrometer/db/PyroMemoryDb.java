/*
 * Maps PyroDataItem objects to rows of the PyroDataMemory table through the shared AppDatabase.
 * Each item's twelve temperatures go to columns named by wheel and probe: wheel 0 RF, 1 RR, 2 LR,
 * 3 LF and probe 0 Outside, 1 Center, 2 Inside, the same map RefreshPdiList reads back. Rows are
 * found by rowId, the item's index, not by _id. The constructor opens the database once and no
 * method here closes it, so every call runs on that open connection.
 */
package garrarix.pyrometer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import garrarix.pyrometer.util.PyroDataItem;
import garrarix.pyrometer.util.Temperature;

public class PyroMemoryDb {

    private static final String SQLITE_TABLE = "PyroDataMemory";
    private Context mCtx;
    private final AppDatabase database;

    public PyroMemoryDb(Context context) {
        super();
        this.mCtx = context;
        database = AppDatabase.getInstance(mCtx);
        database.open();
    }

    /**
     * Inserts a row and returns its new ID or -1; invalid temperatures are left out, so those
     * columns take the table's default.
     */
    public long createPyroMemoryItem(PyroDataItem pdi) {
        ContentValues initialValues = new ContentValues();
        AddToContentIfValid(pdi, 0, 0, "RF_Outside", initialValues);
        AddToContentIfValid(pdi, 0, 1, "RF_Center", initialValues);
        AddToContentIfValid(pdi, 0, 2, "RF_Inside", initialValues);
        AddToContentIfValid(pdi, 1, 0, "RR_Outside", initialValues);
        AddToContentIfValid(pdi, 1, 1, "RR_Center", initialValues);
        AddToContentIfValid(pdi, 1, 2, "RR_Inside", initialValues);
        AddToContentIfValid(pdi, 2, 0, "LR_Outside", initialValues);
        AddToContentIfValid(pdi, 2, 1, "LR_Center", initialValues);
        AddToContentIfValid(pdi, 2, 2, "LR_Inside", initialValues);
        AddToContentIfValid(pdi, 3, 0, "LF_Outside", initialValues);
        AddToContentIfValid(pdi, 3, 1, "LF_Center", initialValues);
        AddToContentIfValid(pdi, 3, 2, "LF_Inside", initialValues);
        initialValues.put("rowId", pdi.getIndex());
        initialValues.put("Name", pdi.getName());
        initialValues.put("Notes", pdi.getNotes());
        initialValues.put("date", pdi.getDate());
        return database.insert(SQLITE_TABLE, initialValues);
    }

    private void AddToContentIfValid(PyroDataItem pdi, int wheel, int probe,
                                     String key, ContentValues initialValues) {
        Temperature tmp = pdi.getTemp(wheel, probe);
        if (tmp.isValid())
            initialValues.put(key, tmp.getRawTemp());
    }

    /**
     * Unlike AddToContentIfValid, this writes an explicit NULL for an invalid temperature, so an
     * update clears the old value. An Integer selects the put overload that accepts null.
     */
    private void AddToContent(PyroDataItem pdi, int wheel, int probe,
                              String key, ContentValues initialValues) {
        Temperature tmp = pdi.getTemp(wheel, probe);
        Integer val;
        if (tmp.isValid())
            val = tmp.getRawTemp();
        else
            val = null;
        initialValues.put(key, val);
    }

    /**
     * Sorted by rowId, descending when order is true; any exception is logged and null is
     * returned. RefreshPdiList reads Center and Inside at Outside's index plus 1 and 2, so each
     * wheel's three columns must stay together in this order.
     */
    public Cursor fetchAllPyroMemoryItems(boolean order) {
        Cursor mCursor = null;
        try {
            String[] columns = new String[]{"_id", "rowId", "LF_Outside",
                    "LF_Center", "LF_Inside", "RF_Outside", "RF_Center",
                    "RF_Inside", "RR_Outside", "RR_Center", "RR_Inside",
                    "LR_Outside", "LR_Center", "LR_Inside", "Name", "Notes", "date"};

            if (order)
                mCursor = database.query(SQLITE_TABLE, columns, null, null,
                        null, null, "rowId DESC");
            else
                mCursor = database.query(SQLITE_TABLE, columns, null, null,
                        null, null, "rowId");
        } catch (Exception e) {
            Log.e("SQLite", e.getMessage());
        }
        return mCursor;
    }

    /**
     * Return a Cursor over all rows of the pyro data table, or null when
     * order is requested
     *
     * @return Cursor over all rows
     */
    public Cursor fetchPyroData(boolean order) throws SQLException {
        Cursor mCursor = null;
        String[] columns = new String[]{"_id", "rowId", "LF_Outside", "LF_Center",
                "LF_Inside", "RF_Outside", "RF_Center", "RF_Inside", "RR_Outside",
                "RR_Center", "RR_Inside", "LR_Outside", "LR_Center", "LR_Inside",
                "Name", "Notes", "date"};

        // When order is false no ORDER BY is given, so row order is whatever SQLite returns.
        if (order)
            mCursor = null;
        else
            mCursor = database.query(SQLITE_TABLE, columns, null, null, null,
                    null, null);
        return mCursor;
    }

    /**
     * Deletes every row whose rowId equals the item's index.
     */
    public void removePyroDataItem(PyroDataItem pdi) {
        database.delete(SQLITE_TABLE, "rowId=?",
                new String[]{String.valueOf(pdi.getIndex())});
    }

    /**
     * Writes a new item's default name, notes, date and temperatures over the row with this rowId;
     * temperatures that are not valid become NULL through AddToContent.
     */
    public void clearPyroDataItem(int index) {
        PyroDataItem pdi = new PyroDataItem();
        pdi.setIndex(index);
        UpdatePdi(pdi);
    }

    /**
     * Overwrites name, notes, date and all twelve temperature columns of rows whose rowId matches
     * the item's index; rowId and _id are not changed.
     */
    public void UpdatePdi(PyroDataItem pdi) {
        ContentValues args = new ContentValues();
        args.put("Name", pdi.getName());
        args.put("Notes", pdi.getNotes());

        AddToContent(pdi, 0, 0, "RF_Outside", args);
        AddToContent(pdi, 0, 1, "RF_Center", args);
        AddToContent(pdi, 0, 2, "RF_Inside", args);
        AddToContent(pdi, 1, 0, "RR_Outside", args);
        AddToContent(pdi, 1, 1, "RR_Center", args);
        AddToContent(pdi, 1, 2, "RR_Inside", args);
        AddToContent(pdi, 2, 0, "LR_Outside", args);
        AddToContent(pdi, 2, 1, "LR_Center", args);
        AddToContent(pdi, 2, 2, "LR_Inside", args);
        AddToContent(pdi, 3, 0, "LF_Outside", args);
        AddToContent(pdi, 3, 1, "LF_Center", args);
        AddToContent(pdi, 3, 2, "LF_Inside", args);

        args.put("Name", pdi.getName());
        args.put("Notes", pdi.getNotes());
        args.put("date", pdi.getDate());
        String[] where = new String[]{String.valueOf(pdi.getIndex())};
        database.update(SQLITE_TABLE, args, "rowId=?", where);
    }

}

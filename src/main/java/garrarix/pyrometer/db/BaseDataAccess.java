/*
 * Gives data-access classes an existence check and a cleanup helper over AppDatabase, each ending
 * with a close.
 */
package garrarix.pyrometer.db;

import android.database.Cursor;

public class BaseDataAccess {

    protected boolean Exists(AppDatabase database, String table,
            String whereClause, Integer value) {
        boolean flag = false;
        database.open();
        // For example, table PyroDataMemory, whereClause rowId and value 3 run select 1 from
        // PyroDataMemory where rowId = 3.
        Cursor cursor = database.rawQuery("select 1 from " + table + " where "
                + whereClause + " = " + value);
        if (cursor.getCount() > 0)
            flag = true;
        cursor.close();
        database.close();
        return flag;
    }

    protected void close(AppDatabase database, Cursor cursor) {
        cursor.deactivate();
        cursor.close();
        database.close();
    }
}

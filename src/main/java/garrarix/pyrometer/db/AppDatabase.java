/*
 * Provides one shared SQLite connection to Pyrometer.sqlite, seeded from a bundled asset. The
 * first getInstance call builds DBHelper, which copies the asset file into the app's database path
 * when no database opens there. open and close keep a count so several users share the connection:
 * only the first open fetches it, and only the matching last close releases it. The query, insert,
 * update, delete and transaction methods pass straight to that connection, so open must run first.
 */
package garrarix.pyrometer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppDatabase {
    private static AppDatabase database = null;
    private DBHelper dbHelper = null;
    private static final String DB_NAME = "Pyrometer.sqlite";
    private SQLiteDatabase db = null;
    /**
     * Number of open calls not yet matched by close.
     */
    private int mOpenCounter = 0;
    private static final int DB_VERSION = 1;

    private class DBHelper extends SQLiteOpenHelper {
        private Context mContext = null;
        private boolean upgrade = false;

        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            this.mContext = context;
            // An empty database is created and closed first, so the database directory exists when
            // the FileOutputStream opens the path.
            boolean dbexist = checkDataBase();
            if (!dbexist) {
                SQLiteDatabase db = this.getReadableDatabase();
                db.close();
                try {
                    copyDatabase();
                } catch (IOException e) {
                    throw new Error("Error copying database");
                }
            }
        }

        /**
         * Left empty so a stored version above DB_VERSION is accepted; SQLiteOpenHelper's default
         * onDowngrade throws.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onCreate(SQLiteDatabase arg0) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
            // Only records the upgrade; copyDatabase skips the copy once this is set.
            upgrade = true;
        }

        @SuppressWarnings("resource")
        private void copyDatabase() throws IOException {
            if (upgrade == false) {
                InputStream fis = mContext.getAssets().open(DB_NAME);
                String outFileName = mContext.getDatabasePath(DB_NAME).getPath();

                OutputStream fos = new FileOutputStream(outFileName);

                byte[] buffer = new byte[1024];
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
                fos.flush();
                fos.close();
                fis.close();
            }
        }

        /**
         * Tries a read-only open; a SQLiteException, as for a missing file, reports false.
         */
        private boolean checkDataBase() {
            SQLiteDatabase checkDB = null;
            try {
                String myPath = mContext.getDatabasePath(DB_NAME).getPath();
                checkDB = SQLiteDatabase.openDatabase(myPath, null,
                        SQLiteDatabase.OPEN_READONLY);
            } catch (SQLiteException e) {
                // database does't exist yet.
            }
            if (checkDB != null) {
                checkDB.close();
            }
            return checkDB != null;
        }
    }

    private AppDatabase(Context context) {
        dbHelper = new DBHelper(context);
    }

    /**
     * Builds the instance on the first call and returns it on every later one, whatever context is
     * passed.
     */
    public static AppDatabase getInstance(Context context) {
        if (database == null)
            return (database = new AppDatabase(context));
        else
            return database;
    }

    /**
     * Closes when the counter returns to 0, the last close of as many as there were opens. Open,
     * open, close, close closes it, and the next open opens it again.
     */
    public void close() {
        mOpenCounter--;
        if (db != null && mOpenCounter == 0) {
            db.close();
        }
    }

    /**
     * Always returns true; only the call that raises the count to 1 fetches the writable
     * connection.
     */
    public boolean open() throws SQLException {
        mOpenCounter++;
        if (dbHelper != null) {
            if (mOpenCounter == 1) {
                db = dbHelper.getWritableDatabase();
            }
        }
        return true;
    }

    public Cursor rawQuery(String query) {
        return db.rawQuery(query, null);
    }

    public Cursor rawQuery(String query, String[] params) {
        return db.rawQuery(query, params);
    }

    public void executeSQL(String sql) {
        db.execSQL(sql);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having,
                        String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy,
                having, orderBy);
    }

    /**
     * SQLiteDatabase.insert returns the new row ID, or -1 on error.
     */
    public long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public long update(String table, ContentValues values, String whereClause,
                       String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public long delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    /**
     * Pair with endTransaction; the work commits only if setTransactionSuccessful ran in between,
     * otherwise it rolls back.
     */
    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

}

/*
 * Holds app-wide state: an open PyroMemoryDb, an in-memory list of stored readings built from it,
 * a binding to BTParserService, and the activity now in the foreground. onCreate sets these up in
 * order: the static context, the database, the list, the lifecycle callbacks, then the service
 * bind and start. The send and connection methods pass straight to the bound service, which is
 * null until onServiceConnected runs. Messages posted to getHandler reach the resumed activity's
 * HandleBTMessage and are dropped when none is resumed. CalcIntegralHeightofListView is a layout
 * helper that reads no app state.
 */
package garrarix.pyrometer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import garrarix.pyrometer.db.PyroMemoryDb;
import garrarix.pyrometer.util.PyroDataItem;
import garrarix.pyrometer.util.Temperature;
import garrarix.service.BTParserService;
import garrarix.util.StorageFactory;

public class PyroApplication extends Application {

    public PyroMemoryDb dbPyroMemory;
    /**
     * Set in onCreate; the static getters below work only after onCreate has run.
     */
    private static Context _context;
    /**
     * Filled by RefreshPdiList in rowId order; the field is final, so a list reference obtained
     * from getPdiList shows later refreshes.
     */
    private final ArrayList<PyroDataItem> pdiList = new ArrayList<>();

    private Intent btIntent;
    private BTParserService mBoundService;

    /**
     * Set on resume and cleared on pause, so it names an activity only while one is in the
     * foreground; the splash screen leaves it null.
     */
    private BasePyroActivity mCurrentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        _context = this;
        // Created before RefreshPdiList, which reads its rows.
        dbPyroMemory = new PyroMemoryDb(this);
        RefreshPdiList();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // The splash screen is not a BasePyroActivity
                if(activity.getLocalClassName().contains("Splash"))
                    mCurrentActivity = null;
                else
                    mCurrentActivity = (BasePyroActivity) activity;
            }
    
            @Override            
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

          @Override            
          public void onActivityStarted(Activity activity) { }

          @Override
          public void onActivityPaused(Activity activity) {
            // Cleared on pause so svchandler stops forwarding to an activity that is leaving the
            // foreground.
            mCurrentActivity = null;
          }

          @Override            
          public void onActivityStopped(Activity activity) { }

          @Override            
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

          @Override            
          public void onActivityDestroyed(Activity activity) { }
        });
        
        btIntent = new Intent(this, BTParserService.class);
        // With flags 0 this bind does not create the service; startService on the next line
        // creates it, and onServiceConnected then fires.
        bindService(btIntent, mConnection, 0);
        startService(btIntent);
    }
    
    public void startConnection() {
        // Asks the service to connect only when it reports no connection, so repeated calls do not
        // restart one.
        if(!mBoundService.isConnected())
            mBoundService.startConnection();
    }
    
    /**
     * Finds the first non-empty item whose index equals StorageFactory.selectedRowId; returns null
     * when the list is empty, the selected id is 0, or nothing matches.
     */
    public PyroDataItem getPdiFromIndex(int row)
    {
        if((pdiList.size() > 0) && (StorageFactory.selectedRowId != 0))
        {
            for(PyroDataItem pdi : pdiList)
            {
                if(!pdi.getEmpty())
                    if(pdi.getIndex() == StorageFactory.selectedRowId)
                        return pdi;
            }
        }
        return null;
    }

    public void stop(){
        stopService(btIntent);
    }
    
    public Handler getHandler() { return svchandler; }

    /**
     * Tracks the bound service: set on connect and cleared when the connection to the service is
     * lost.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mBoundService = ((BTParserService.BTParserBinder)binder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    /**
     * The no-argument constructor runs while the Application is built on the main thread, so
     * messages are handled on the main looper; each goes to the resumed activity or is dropped.
     */
    Handler svchandler = new Handler() {
        public void handleMessage(Message msg) {
            if(mCurrentActivity != null)
                mCurrentActivity.HandleBTMessage(msg);
        }
    };

    public void sendCalibrateFreezing()
    {
        mBoundService.sendCalibrateFreezing();
    }

    public void sendCalibrateBoiling()
    {
        mBoundService.sendCalibrateBoiling();
    }

    public void sendHeartbeat() {
        // Heartbeat and firmware requests are skipped while no service is bound.
        if(mBoundService != null)
            mBoundService.sendHeartbeat();
    }

    public void sendFirmwareRequest() {
        if(mBoundService != null)
            mBoundService.sendFirmwareRequest();
    }
    
    public void sendStatus(byte[] data) {
        mBoundService.sendStatus(data);
    }

    public static Context getContext() { return _context; }
    
    public static Resources getAppResources() {
        return _context.getResources();
    }
    
    public static AssetManager getAssetManager() {
        return _context.getAssets();
    }

    /**
     * Rebuilds pdiList from the PyroDataMemory rows, ascending by rowId; each row becomes a
     * non-empty item with its rowId, name, notes and twelve temperatures.
     */
    public void RefreshPdiList()
    {
        getPdiList().clear();
        Cursor Items = dbPyroMemory.fetchAllPyroMemoryItems(false);
        int LFO = Items.getColumnIndexOrThrow("LF_Outside");

        int RFO = Items.getColumnIndexOrThrow("RF_Outside");

        int RRO = Items.getColumnIndexOrThrow("RR_Outside");

        int LRO = Items.getColumnIndexOrThrow("LR_Outside");

        int rowid = Items.getColumnIndexOrThrow("rowId");
        int name = Items.getColumnIndexOrThrow("Name");
        int notes = Items.getColumnIndexOrThrow("Notes");
        
        // An empty table leaves the list empty; the cursor is still closed below.
        if(Items.getCount() > 0)
        {
            Items.moveToFirst();
            while(!Items.isAfterLast())
            {
                PyroDataItem pdi = new PyroDataItem();
                pdi.setEmpty(false);
                pdi.setIndex(Items.getInt(rowid));
                // Wheel rows map 0 RF, 1 RR, 2 LR, 3 LF and probe columns 0 Outside, 1 Center, 2
                // Inside, as in PyroMemoryDb. The +1 and +2 offsets rely on
                // fetchAllPyroMemoryItems listing each wheel's Outside, Center and Inside columns
                // side by side: RF_Outside is column 5, so 6 and 7 are RF_Center and RF_Inside.
                SetPdiTempRawCheckNull(pdi, 0, 0, Items, RFO);
                SetPdiTempRawCheckNull(pdi, 0, 1, Items, RFO + 1);
                SetPdiTempRawCheckNull(pdi, 0, 2, Items, RFO + 2);
                SetPdiTempRawCheckNull(pdi, 1, 0, Items, RRO);
                SetPdiTempRawCheckNull(pdi, 1, 1, Items, RRO + 1);
                SetPdiTempRawCheckNull(pdi, 1, 2, Items, RRO + 2);
                SetPdiTempRawCheckNull(pdi, 2, 0, Items, LRO);
                SetPdiTempRawCheckNull(pdi, 2, 1, Items, LRO + 1);
                SetPdiTempRawCheckNull(pdi, 2, 2, Items, LRO + 2);
                SetPdiTempRawCheckNull(pdi, 3, 0, Items, LFO);
                SetPdiTempRawCheckNull(pdi, 3, 1, Items, LFO + 1);
                SetPdiTempRawCheckNull(pdi, 3, 2, Items, LFO + 2);
                pdi.setName(Items.getString(name));
                pdi.setNotes(Items.getString(notes));
                getPdiList().add(pdi);
                Items.moveToNext();
            }
        }
        Items.close();
    }
    
    /**
     * A NULL column, such as one left out by createPyroMemoryItem, becomes a default Temperature;
     * otherwise the stored integer is set as the raw value.
     */
    private void SetPdiTempRawCheckNull(PyroDataItem pdi, int row, int col, Cursor Items, int index)
    {
        if(!Items.isNull(index))
            pdi.setRawWheelTemp(row, col, Items.getInt(index));
        else
            pdi.setWheelTemp(row, col, new Temperature());
    }

    public ArrayList<PyroDataItem> getPdiList() {
        return pdiList;
    }

    /**
     * Sizes the list to the whole rows that fit its current height. For example, height 500, row
     * 60 and divider 2 give 500 / 62 = 8 rows and 8*60 + 7*2 = 494 pixels; no whole row gives 0.
     * Position 1 is measured, so the adapter needs at least two items.
     */
    public int CalcIntegralHeightofListView(ListView list) {
        ListAdapter listAdapter = list.getAdapter();
        int totalHeight = list.getHeight();
        // Every row is taken to be as tall as this one; UNSPECIFIED specs let it measure at its
        // natural size with no parent limits.
        View listItem = listAdapter.getView(1, null, list);
        listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int rowheight = listItem.getMeasuredHeight();
        int dividerHeight = list.getDividerHeight();
        int numberOfRowsPerView = totalHeight / (rowheight + dividerHeight);
        int totalHeightRequired = (rowheight * numberOfRowsPerView)
                + (dividerHeight * Math.max(0, numberOfRowsPerView - 1));

        ViewGroup.LayoutParams params = list.getLayoutParams();

        params.height = totalHeightRequired;
        list.setLayoutParams(params);
        // requestLayout makes the new height take effect on the next layout pass.
        list.requestLayout();

        return totalHeightRequired;
    }

}

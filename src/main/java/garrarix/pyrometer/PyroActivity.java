/*
 * Main measuring screen: a two-page ViewPager whose selected page's fragment becomes
 * fireOnDeviceValue, the single receiver of probe data. Bluetooth messages are first passed to the
 * base class, then decoded from their bundle by PacketType and forwarded to that receiver, and
 * nothing is forwarded while it is null. onCreate also loads demo temperatures from a JSON raw
 * resource into demoDataRaw, and selecting a page in demo mode feeds it a fixed demo reading.
 * ClearFireOnDevice and RestoreFireOnDevice let other code pause and resume forwarding.
 */
package garrarix.pyrometer;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import garrarix.librarybtproject.bluetooth.BluetoothConnection;
import garrarix.librarybtproject.bluetooth.BluetoothStatusHandler;
import garrarix.parsing.interfaces.Parser;
import garrarix.pyrometer.datastructure.ButtonStatus;
import garrarix.pyrometer.datastructure.ProbeTempData;
import garrarix.pyrometer.fragments.ViewPagerAdapter;
import garrarix.pyrometer.util.Temperature;
import garrarix.util.StorageFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PyroActivity extends BasePyroActivity {

    ViewPagerAdapter pageAdapter;

    public ViewPager viewPager;

    Parser.ParserHandler handler;

    BluetoothConnection connectionBT = null;
    BluetoothStatusHandler btStatusHandler;

    /**
     * Index of the last selected page, which RestoreFireOnDevice selects again.
     */
    int selectedPage = 0;

    /**
     * Indexed as [position 0..11][demo entry]. Stays null if reading fails before allocation.
     */
    public int demoDataRaw[][];

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrollStateChanged(int arg) {/*Do Nothing*/}

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {/*Do Nothing*/}

        @Override
        public void onPageSelected(int numPage)
        {
                viewPager.getAdapter().notifyDataSetChanged();
                viewPager.setCurrentItem(numPage, true);
                selectedPage = numPage;
                // Only pages 0 and 1 are handled. Any other index keeps the previous receiver.
                switch(selectedPage) {
                    case 0:
                        fireOnDeviceValue = pageAdapter.getSunlightFrag();
                        // In demo mode the new page at once gets the demo temperature from a
                        // string resource and a battery level of 90, since no device will send
                        // any.
                        if(StorageFactory.demoMode) {
                            ProbeTempData demoData =  new ProbeTempData();
                            Temperature demoTemp = new Temperature();
                            demoTemp.setRawTemp(Integer.valueOf(getString(R.string.demoTemp)));
                            demoData.temperature = demoTemp;
                            fireOnDeviceValue.UpdateTempValue(demoData);
                            fireOnDeviceValue.UpdateProbeBatteryValue((byte) 90);
                        }
                        break;
                    case 1:
                        fireOnDeviceValue = pageAdapter.getColorFrag();
                        if(StorageFactory.demoMode) {
                            ProbeTempData demoData = new ProbeTempData();
                            Temperature demoTemp = new Temperature();
                            demoTemp.setRawTemp(Integer.valueOf(getString(R.string.demoTemp)));
                            demoData.temperature = demoTemp;
                            fireOnDeviceValue.UpdateTempValue(demoData);
                            fireOnDeviceValue.UpdateProbeBatteryValue((byte)90);
                        }
                        break;
                 }
            }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        displayDebugToast("onCreatePyroActivity");

        setContentView(R.layout.activity_pyro);
        // Get the view with the temp and the view with the color and inflate them
        viewPager = (ViewPager) findViewById(R.id.fragContainer);
        pageAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);
        // selectedPage is still 0 here, and the posted call below then moves to page 1.
        viewPager.setCurrentItem(selectedPage);
        viewPager.addOnPageChangeListener(pageListener);

        // Posted so it runs once the pager is attached, making page 1 the starting page and
        // setting fireOnDeviceValue to its fragment.
        viewPager.post(new Runnable()
        {
            @Override
            public void run()
            {
                pageListener.onPageSelected(1);
            }
        });

        // Reading the demo data from file
        InputStream is = PyroApplication.getAppResources().openRawResource(R.raw.demo_data);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try
        {
            // Reads the raw resource one byte at a time into memory before parsing it as JSON.
            int currentByte = is.read();

            while (-1 != currentByte)
            {
                baos.write(currentByte);
                currentByte = is.read();
            }

            String demoDataAsString = baos.toString();
            JSONObject demoDataObject = new JSONObject(demoDataAsString);

            JSONArray demoDataArray = demoDataObject.getJSONArray("demoData");
            // Transposes the data so each entry's "Temps" array fills one column. With 3 entries
            // demoDataRaw is [12][3], and demoDataRaw[5][2] is the sixth value of the third entry.
            demoDataRaw = new int[12][demoDataArray.length()];
            JSONObject obj;
            JSONArray temps;
            int temp;
            for (int i = 0; i < demoDataArray.length(); i++)
            {
                obj = demoDataArray.getJSONObject(i);
                temps = obj.getJSONArray("Temps");
                // Every entry needs at least 12 temperatures. A shorter array throws JSONException
                // and leaves the cells not yet filled at zero.
                for(int j = 0; j < 12; j++)
                {
                    temp = temps.getInt(j);
                    demoDataRaw[j][i] = temp;
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            displayDebugToast("IOException processing demo data");
        } catch (JSONException e) {
            e.printStackTrace();
            displayDebugToast("JSONException processing demo data");
        }
        finally
        {
            try
            {
                // Closed in finally so the stream is released even when parsing fails.
                is.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        StorageFactory.updateSettingsFromPreferences(this);
        // Runs before the posted page selection, which only executes after onCreate returns.
        StorageFactory.updateDataFromPreferences(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

    }

    @Override
    public void HandleBTMessage(final Message msg) {
        // Lets the base class handle Bluetooth-off and pairing-error messages first.
        super.HandleBTMessage(msg);
        selfRef.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Bundle bBT = msg.getData();
                // Each branch reads only the bundle keys that its packet type carries.
                if (bBT.getString("PacketType").contentEquals("ProbeTemperature") )
                {
                    ProbeTempData p = new ProbeTempData();
                    Log.i("Pyrometer", "Handle BT Msg temp="+ bBT.getInt("Temp"));
                    p.temperature.setRawTemp(bBT.getInt("Temp"));
                    p.setStatus(bBT.getByte("Status"));
                    p.setCounter(bBT.getByte("Counter"));
                    if (fireOnDeviceValue != null) {
                        fireOnDeviceValue.UpdateTempValue(p);
                    }
                }
                else if (bBT.getString("PacketType").contentEquals("PyrometerButtonStatus"))
                {
                    ButtonStatus bs = new ButtonStatus();
                    boolean buttonPressed = bBT.getBoolean("ButtonPressed");
                    if(buttonPressed) {
                        bs.buttonState = ButtonStatus.ButtonState.ButtonDown;
                    }
                    else {
                        bs.buttonState = ButtonStatus.ButtonState.ButtonUp;
                    }
                    // Press time is read only on release, so a press leaves timePressed at its
                    // ButtonStatus default.
                    if(bs.buttonState == ButtonStatus.ButtonState.ButtonUp) {
                        bs.timePressed = bBT.getInt("Time");
                    }
                    if(fireOnDeviceValue != null)
                    {
                        fireOnDeviceValue.UpdateProbeButtonPress(bs);
                    }
                }
                else if (bBT.getString("PacketType").contentEquals("BatteryLevelPyrometerProbe")) {
                    if(fireOnDeviceValue != null)
                        fireOnDeviceValue.UpdateProbeBatteryValue(bBT.getByte("BatteryLevel"));
                }
                else if (bBT.getString("PacketType").contentEquals("LostConnection"))
                {
                    if(fireOnDeviceValue != null)
                        fireOnDeviceValue.notifyDeviceDisconnected();
                }
                else if (bBT.getString("PacketType").contentEquals("BadSysID")) {
                    if(fireOnDeviceValue != null)
                        fireOnDeviceValue.notifyBadSysID();
                }
                else if (bBT.getString("PacketType").contentEquals("Missed Packet"))
                {
                    // Counters are shown as signed bytes, so values above 127 appear negative.
                    byte prevCounter = bBT.getByte("PrevPacketCounter");
                    byte currentCounter = bBT.getByte("CurrentPacketCounter");
                    displayToast("Missed Packet - prevCounter=" + prevCounter + " currentCounter=" + currentCounter );
                }
            }
        });
    }
    /**
     * Stops forwarding, because every handler branch that needs the receiver skips while it is
     * null.
     */
    public void ClearFireOnDevice()
    {
        fireOnDeviceValue = null;
    }

    /**
     * Posting to the pager's queue and selecting the saved page again reassigns the receiver and,
     * in demo mode, pushes the demo reading again.
     */
    public void RestoreFireOnDevice()
    {
        // Trigger onPageSelected of pageListener
        viewPager.post(new Runnable()
        {
            @Override
            public void run()
            {
                pageListener.onPageSelected(selectedPage);
            }
        });
    }

    public void refreshCarImages() {
        // Delegates the image refresh to the page adapter.
        pageAdapter.updateCarImages();
    }
}

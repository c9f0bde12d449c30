/*
 * Bound service that keeps a Bluetooth link to a paired device, feeds its bytes through a Pipe
 * into a DataParser, and turns each parsed packet into a Bundle message for the application's UI
 * handler. onCreate builds the pipe, the connection and two callbacks; onBind fetches the UI
 * handler, and messages raised before the first bind are dropped. One routine, onSourceDisrupted,
 * both starts the link (via startConnection) and rebuilds it after a drop. The fields
 * prevPacketCounter, isConnected, btstate and _parser are shared between that routine and the
 * packet callback.
 */
package garrarix.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.IOException;
import java.nio.channels.Pipe;
import java.util.Arrays;

import garrarix.dataparser.DataParser;
import garrarix.librarybtproject.bluetooth.BluetoothConnection;
import garrarix.librarybtproject.bluetooth.BluetoothStatusHandler;
import garrarix.librarybtproject.connection.Connection;
import garrarix.parsing.interfaces.Parser;
import garrarix.parsing.packets.Packet;
import garrarix.parsing.types.PacketTypes;
import garrarix.pyrometer.PyroApplication;
import garrarix.util.IntegerUtil;
import garrarix.util.StorageFactory;

public class BTParserService extends Service {
    final Service selfRef = this;
    public BluetoothDevice  bluetoothDevice;
    BluetoothConnection    connectionBT = null;
    Connection              _connectionOutput;
    /**
     * Holds the adapter state read during a connect; if it equals BLUETOOTH_STARTREQUESTED when a
     * disruption is handled, the link is torn down but not rebuilt.
     */
    public int              btstate;
    public  static final int REQUEST_ENABLE_BT = 1;
    
    /**
     * Handed to both the connection and the parser, linking the bytes received to the code that
     * parses them.
     */
    private Pipe            iPipe;
    private DataParser       _parser;
    private Parser.ParserHandler   handler;
    private BluetoothStatusHandler  statusHandler;
    /**
     * Static and replaced on every bind; while null, every message is dropped.
     */
    private static Handler  mUIHandler;

    private boolean         isConnected = false;
    /**
     * Last in-sequence packet counter; 0 means there is no baseline yet, so the next packet is not
     * checked.
     */
    int prevPacketCounter = 0;
    
    /**
     * Returns the outer service, so a client bound in the same process calls its methods directly.
     */
    public class BTParserBinder extends Binder {
        public BTParserService getService() {
            return BTParserService.this;
        }
    }
    
    private final IBinder mBinder = new BTParserBinder();

    @Override
    public IBinder onBind(Intent intent) {
        mUIHandler = ((PyroApplication) getApplication()).getHandler();
        return mBinder;

    }

    /**
     * Needs onCreate to have run; the "OnStart" reason suppresses the LostConnection message that
     * a real disruption would send.
     */
    public void startConnection() {
        statusHandler.onSourceDisrupted("OnStart");        
    }
    
    public boolean isConnected(){
        return isConnected;     
    }
    
    /**
     * These send methods do nothing until the first successful connect has created a parser.
     */
    public void sendCalibrateFreezing() {
        if(_parser!=null)
            _parser.calibrateFreeze();
    }
    
    public void sendCalibrateBoiling() {
        if(_parser!=null)
            _parser.calibrateBoil();
    }
    
    public void sendHeartbeat() {
        if(_parser!=null)
            _parser.sendHeartbeat();
    }

    public void sendStatus(byte[] data) {
        if(_parser!=null)
            _parser.sendStatus(data);
    }

    public void sendFirmwareRequest() {
        if(_parser!=null)
            _parser.firmwareVersionRequest();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        try {
            // If opening fails, the error is only printed and iPipe stays null.
            iPipe = Pipe.open();
        } catch (IOException ioex) {
         ioex.printStackTrace();    
        }
        
        
        connectionBT = new BluetoothConnection(
                BluetoothAdapter.getDefaultAdapter());

        statusHandler = new BluetoothStatusHandler(){

            @Override
            public void onSourceDisrupted(String reason) {
                // For a real disruption the UI is told first, before any reconnect attempt.
                if (!reason.contentEquals("OnStart")) {
                    Message          msg             = new Message();
                    Bundle           bundle  = new Bundle();
                    bundle.putString("PacketType", "LostConnection");
                    bundle.putString("Reason", reason);
                    msg.setData(bundle);
                    if (mUIHandler != null)
                        mUIHandler.handleMessage(msg);
                }
                // The counter is reset so the first packet on the new link is not reported as a
                // missed packet.
                connectionBT.stop();
                prevPacketCounter = 0;
                if (btstate == BTConstants.BLUETOOTH_STARTREQUESTED) {
                    isConnected = false;
                    return;
                }
                // A null adapter means the device has no Bluetooth, so the service stops itself.
                BluetoothAdapter btadapter = BluetoothAdapter.getDefaultAdapter();
                if(btadapter == null) {
                    isConnected = false;
                    stopSelf();
                    return;
                } else if (!btadapter.isEnabled()){
                    isConnected = false;
                    Message          msg             = new Message();
                    Bundle           bundle  = new Bundle();
                    bundle.putString("PacketType", "BluetoothOff");
                    msg.setData(bundle);
                    if (mUIHandler != null)
                        mUIHandler.handleMessage(msg);
                    return;
                }
                // The adapter state uses Android's own constants, which differ from the
                // BTConstants values, so this clears a start request.
                btstate  = btadapter.getState();
                
                try {
                    connectionBT.CheckPairing(BTConstants.DEVICE_NAME);
                } catch (Exception e) {
                    isConnected = false;
                    // Only an exception whose message is "Pairing Error" is reported to the UI;
                    // any other failure returns silently with isConnected false.
                    if (!"Pairing Error".equals(e.getMessage())) {
                        return;
                    }
            
                    Message          msg             = new Message();
                    Bundle           bundle  = new Bundle();
                    bundle.putString("PacketType", "PairingError");
                    msg.setData(bundle);
                    if (mUIHandler != null)
                        mUIHandler.handleMessage(msg);
                    return;
                }
                
                bluetoothDevice = connectionBT.getFirstPairedDevice(BTConstants.DEVICE_NAME);
                
                // For the legacy device the connection waits through beginListener instead of
                // connecting out.
                if (bluetoothDevice.getName().equals(BTConstants.LEGACY_SCALE_DEVICE)) {
                    connectionBT.beginListener(iPipe, statusHandler);
                } else {
                    connectionBT.connect(bluetoothDevice,false,iPipe,statusHandler);
                }
                // The parser is kept only if its runtime class is exactly DataParser; otherwise
                // the old one is stopped and replaced. Either way it is pointed at the current
                // connection.
                if ((_parser != null) && (_parser.getClass().getName().equals("garrarix.dataparser.DataParser"))) {
                    _parser.connection(connectionBT);
                } else {
                    if (_parser != null) {
                        _parser.stopParsing();
                        _parser = null;
                    }
                    _parser = new DataParser(handler, iPipe, connectionBT);
                    _parser.connection(connectionBT);
                }
                // Called on every connect, including when the parser is reused.
                _parser.startParsing();
                
                isConnected = true;
            }};
        handler = new Parser.ParserHandler() {

            @Override
            public void reportBack(Packet data) {
                Message          msg             = new Message();
                Bundle           bundle  = new Bundle();
                if (data.type.isOperational) {
                    // A packet from another system id sends BadSysID and clears the sequence
                    // baseline, and nothing else in it is used.
                    if (data.systemId != StorageFactory.getSysIdChar()) {
                        bundle.putString("PacketType", "BadSysID");
                        msg.setData(bundle);
                        if (mUIHandler != null)
                            mUIHandler.handleMessage(msg);
                        prevPacketCounter = 0;
                        return;
                    }
                    if (PacketTypes.Types.ProbeTemperature.equals(data.type.valueType)) {
                        // Payload layout: byte 0 is the counter, byte 1 the status, and bytes 2 to
                        // 4 (copyOfRange excludes index 5) the temperature, with signedness taken
                        // from the packet type.
                        int temp = IntegerUtil.toInteger(Arrays.copyOfRange(data.payload, 2, 5), data.type.isSigned);
                        int status = data.payload[1] & 0xFF;
                        int packetCounter = data.payload[0] & 0xFF;
                        // Example: prev 7 and current 9 sends Missed Packet with 7 and 9 and
                        // resets the baseline, so that reading is not forwarded and the next
                        // packet starts a new sequence. Prev 255 and current 0 is let through,
                        // since a counter of 0 is never checked.
                        if ((prevPacketCounter != 0) && (packetCounter != 0) && (packetCounter != (prevPacketCounter + 1)))  {
                            bundle.putString("PacketType", "Missed Packet");
                            bundle.putByte("PrevPacketCounter", (byte)prevPacketCounter);
                            bundle.putByte("CurrentPacketCounter", (byte)packetCounter);
                            prevPacketCounter = 0;
                        } else {
                            prevPacketCounter = packetCounter;
                            bundle.putString("PacketType", PacketTypes.Types.ProbeTemperature.toString());
                            bundle.putInt("Temp", temp);
                            bundle.putByte("Status", (byte)status);
                            bundle.putByte("Counter", (byte)packetCounter);
                        }
                        msg.setData(bundle);
                        if (mUIHandler != null)
                            mUIHandler.handleMessage(msg);
                        return;
                    }
                    if (PacketTypes.Types.PyrometerButtonStatus.equals(data.type.valueType)) {
                        bundle.putString("PacketType", PacketTypes.Types.PyrometerButtonStatus.toString());
                        // Any nonzero byte 0 counts as pressed; bytes 1 and 2 hold the time value.
                        bundle.putBoolean("ButtonPressed", data.payload[0] != 0);
                        bundle.putInt("Time", IntegerUtil.toInteger(Arrays.copyOfRange(data.payload, 1, 3), data.type.isSigned));
                        msg.setData(bundle);
                        if (mUIHandler != null)
                            mUIHandler.handleMessage(msg);
                        return;
                    }
                    if (PacketTypes.Types.BatteryLevelPyrometerProbe.equals(data.type.valueType)) {
                        bundle.putString("PacketType", PacketTypes.Types.BatteryLevelPyrometerProbe.toString());
                        bundle.putByte("BatteryLevel", data.payload[0]);
                        msg.setData(bundle);
                        if (mUIHandler != null)
                            mUIHandler.handleMessage(msg);
                        return;
                    }
                    // Status packets are ignored; any other operational type also falls through
                    // without a message.
                    if (PacketTypes.Types.PyrometerStatus.equals(data.type.valueType)) {
                        return;
                    }
                } else {
                    if (PacketTypes.Types.CalibrateFreezingComplete.equals(data.type.valueType)) {
                        bundle.putString("PacketType", PacketTypes.Types.CalibrateFreezingComplete.toString());
                        // The byte is sign-extended, so 0xFF arrives as -1.
                        bundle.putInt("Data", data.payload[0]);
                        msg.setData(bundle);
                        if (mUIHandler != null)
                            mUIHandler.handleMessage(msg);
                        return;
                    }
                    if (PacketTypes.Types.CalibrateBoilingComplete.equals(data.type.valueType)) {
                        bundle.putString("PacketType", PacketTypes.Types.CalibrateBoilingComplete.toString());
                        bundle.putInt("Data", data.payload[0]);
                        msg.setData(bundle);
                        if (mUIHandler != null)
                            mUIHandler.handleMessage(msg);
                        return;
                    }
                    if (PacketTypes.Types.FirmwareVersion.equals(data.type.valueType)) {
                        bundle.putString("PacketType", "FirmwareInfo");
                        // Bytes are decoded with the platform default charset.
                        bundle.putString("FirmwareData", new String(data.payload));
                        msg.setData(bundle);
                        if (mUIHandler != null)
                            mUIHandler.handleMessage(msg);
                        return;
                    }
                }
            }
                

            // Parser errors and text messages are ignored.
            @Override
            public void onException(Exception ex) {
            }

            @Override
            public void onMessage(String message) {
            }};
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills a started instance, it is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The parser's threads and the link to the probe end with the service.
        if (_parser != null)
            _parser.stopParsing();
        // Stopped even when no parser exists, so the link ends with the service.
        connectionBT.stop();
        super.onDestroy();
    }

}

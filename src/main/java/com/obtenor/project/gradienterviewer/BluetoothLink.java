/*
 * Links the app to a gradient sensor over classic Bluetooth or BLE and forwards frames delimited
 * by '<' and '>' to a Handler as message 1 with the frame string. The constructor registers a
 * discovery receiver and switches the adapter off if it is on. run() then calls restartScan to
 * switch it back on, which starts classic discovery and the LE scan together, and afterwards polls
 * the serial input stream. A device accepted by either search is stored in GradientSettings and
 * announced to the handler as message 2, the same code run() sends when its loop ends. connect()
 * then opens an RFCOMM socket if classic discovery chose the device, or a GATT connection
 * otherwise. disconnect() ends the loop and releases the socket, GATT, the scan and the receiver.
 */
package com.obtenor.project.gradienterviewer;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/***************************************************************
 * Bluetooth link to the gradient sensor.
 * Frames arrive either over a serial socket or as BLE characteristic
 * notifications and are passed on to the handler.
 * *************************************
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothLink extends Thread {
	private static String TAG = "Gradient-ClientBT";
	
	/**
	 * sNameFilters is filled from GradientSettings.getDeviceList() in the constructor; the
	 * discovery receiver only checks that it is non-null and non-empty before accepting a device.
	 */
	private static String sStoredName, sNameFilters[];
	/**
	 * Static flag that lets a scan announce only its first matching device; restartScan clears it
	 * before each new scan.
	 */
	private static boolean sDeviceFound;
	
	/**
	 * SERIAL_UUID is the service record connect() opens the RFCOMM socket with;
	 * CHARACTERISTIC_UUID is the characteristic findCharacteristic searches for and whose
	 * notifications carry the frames.
	 */
	private static UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"), SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * Writing ENABLE_NOTIFICATION_VALUE to this descriptor makes the peripheral send the
	 * characteristic changes that onCharacteristicChanged receives.
	 */
	public final static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"); //this is Client Characteristic Configuration UUID
	
	private final String dongleAddrPath = "/storage/emulated/0/DongleAddr.txt";
	/**
	 * run() allocates twice this size, so each serial read takes at most 2048 bytes.
	 */
	private final int bufferSize = 1024*1;
    // input and output streams for sending and receiving data
    InputStream inputStream = null;
    /**
     * Both streams are set by connect() on the socket path, polled by run() and closed and nulled
     * by disconnect().
     */
    OutputStream outputStream = null;
    
    private Context context = null;
    
    // used to communicate with UI when errors occurred
    private Handler handler = null;
    private Process process = null;
    /**
     * Holds the four adapter and device actions that discoveryReceiver is registered for.
     */
    private IntentFilter intentFilter = null;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private BluetoothLeScanner leScanner;
    private ScanSettings scanSettings;
    private List<ScanFilter> scanFilters;
    /**
     * The characteristic that sendToGatt writes to; it stays null until service discovery has
     * found one, so writes before then do nothing.
     */
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * Reassembles frames that the peripheral splits over several notifications, sending each
     * complete frame to the handler as message 1.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        int nStatus = -1;
    	// The partial frame persists across callbacks and is cleared only after an end piece has
    	// been handled.
    	StringBuilder szResult = new StringBuilder();
    	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            byte dataLSB = characteristic.getValue()[0];
        	// Decodes the whole characteristic value as a string starting at offset 0; line breaks
        	// are then stripped so a frame can be tested by its first and last characters.
        	String stringFrame = characteristic.getStringValue(0);
            stringFrame = stringFrame.replaceAll("(\r\n|\n)", ""); // remove "\r\n"
            // Example classification: "<A,1,2>" gives 3, "<A,1" gives 1, ",2" gives 0 and "3>"
            // gives 2.
            if (stringFrame.trim().startsWith("<") == true  && stringFrame.trim().endsWith(">") == true) {
            	nStatus = 3; // full frame
            } else if (stringFrame.trim().startsWith("<") == true) {
            	nStatus = 1; // front captured
            } else if (stringFrame.trim().endsWith(">") == true) {
            	nStatus = 2; // end captured
            } else {
            	nStatus = 0; // middle part
            }
            // A start piece is kept only when the buffer is empty, a middle piece only after a
            // start, and an end piece always; so "<A,1" + ",2" + ",3>" builds "<A,1,2,3>", while
            // middle pieces with no start are dropped.
            if((szResult.length() == 0 && nStatus == 1) || (szResult.length() > 0 && nStatus == 0) || nStatus == 2 ) {
            	szResult.append(stringFrame); // accumulate left part
            }
            // An end piece always empties the buffer, and the result is sent only if it still
            // begins with '<'; an end piece with no start therefore yields nothing.
            if(nStatus == 2) {
            	if (isValidFrame(szResult.toString().trim())) {
                    handler.obtainMessage(1, szResult.toString().trim()).sendToTarget();
            	}
            	szResult.setLength(0);
            } else if(nStatus == 3 && isValidFrame(stringFrame.trim())) {
               handler.obtainMessage(1, stringFrame.trim()).sendToTarget();
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }
         
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected state is handled; disconnection or any other state change does
            // nothing here.
            switch (newState) {
            case BluetoothProfile.STATE_CONNECTED:
                //attempt to discover services after successful connection.
                try {
                    // Delays service discovery by one second, blocking the GATT callback thread
                    // while it waits.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.discoverServices();
                break;
            }
        }
        
        @Override // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> gattServices = gatt.getServices();
            // Services are searched only when discovery succeeded; findCharacteristic returns null
            // when no characteristic matches, and then nothing is enabled.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final BluetoothGattCharacteristic characteristic = findCharacteristic(gattServices);
                if (characteristic == null) return;
                String uuid = characteristic.getUuid().toString();
                if(uuid.equalsIgnoreCase(CHARACTERISTIC_UUID.toString())) {
                    // Stored before notifications are enabled, so sendToGatt writes to the same
                    // characteristic that delivers the frames.
                    mCharacteristic = characteristic;  
                    if (gatt.setCharacteristicNotification(characteristic, true)) {  
                        //使能的动作分两小步，先使能设备的通知功能，然后使能通知的Descriptor  
                        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CONFIG_UUID);  
                        // The descriptor write is skipped if the characteristic has no
                        // configuration descriptor, in which case only the local notification flag
                        // is set.
                        if (clientConfig != null && clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                            gatt.writeDescriptor(clientConfig);
                        }
                    }
                } else {
                    final int charaProp = characteristic.getProperties();
                    if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) { // If there is an active notification on a characteristic, clear it first so it doesn't update the data field on the user interface.
                        if (mCharacteristic != null) {
                            gatt.setCharacteristicNotification(mCharacteristic, false);
                            mCharacteristic = null;
                        }
                        gatt.readCharacteristic(characteristic);
                    }
                    if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        mCharacteristic = characteristic;
                        gatt.setCharacteristicNotification(characteristic, true);
                    }
                }
                
            }
        }  
    };
    /**
     * Non-null only after connect() took the classic path; writeSocket and disconnect check it.
     */
    private BluetoothSocket socket = null;
    /**
     * Set once discoveryReceiver accepts a bonded device; it stops discovery from restarting and
     * makes connect() use RFCOMM instead of GATT.
     */
    private boolean deviceSelected = false; 
    /**
     * Runs continuous classic discovery: it starts when the adapter turns on and restarts each
     * time it finishes, until a device is selected.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            	int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            	if(state == BluetoothAdapter.STATE_ON) {
            		// Enabling the adapter in restartScan arrives here, so classic discovery
            		// starts alongside the LE scan.
            		adapter.startDiscovery();
            	} else {
            		return;
            	}
            } else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
            	return;
            } else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) ) {
               	// Once a device has been chosen, a finished discovery is cancelled instead of
               	// restarted.
               	if(deviceSelected) {
               		adapter.cancelDiscovery();
               		return;
               	}
               	adapter.startDiscovery();
            } else if(action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only paired devices that report a name are considered; unpaired devices are
                // ignored even if their names match.
                if(device.getBondState() != BluetoothDevice.BOND_BONDED || device.getName() == null) {
                    return;
                }
            	// check if it's we want
            	if(device.getName().startsWith("UMS") && sNameFilters != null && sNameFilters.length > 0) {
            		GradientSettings.setAddress(device.getAddress());
            		GradientSettings.setName(device.getName());
            		GradientSettings.setDevice(device);
            		deviceSelected = true;
            		adapter.cancelDiscovery();
            		notifyDeviceName(device.getName());
            		return;
            	}
            } 
        }
    };
    
    private boolean stopped = false;
    private int retryCount = 0;
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            new Runnable() {
                public void run() {
                    GradientSettings.setAddress(device.getAddress());
                    GradientSettings.setName(device.getName());
                    GradientSettings.setDevice(device);

                    if (sDeviceFound == false) {
                        sDeviceFound = true;
                        notifyDeviceName(device.getName());
                    }
                }
            };
        }
    };

    /**
     * LE scan callback for API 21 and later; a device whose name contains "U40" or "UMS1" is
     * stored in GradientSettings.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            final BluetoothDevice device = result.getDevice();
            try {
                // A device with no name throws NullPointerException here, which the outer catch
                // swallows, so the result is skipped.
                if (device.getName().indexOf("U40") != -1 || device.getName().indexOf("UMS1") != -1) {
                    GradientSettings.setAddress(device.getAddress());
                    GradientSettings.setName(device.getName());
                    GradientSettings.setDevice(device);
                    try {
                        // Characters 6 to 8 of the name are read as a number: for "UMS10A512" this
                        // gives 512, which is above 500 and so "new"; a name shorter than nine
                        // characters or non-numeric there gives "old".
                        int nId = Integer.parseInt(device.getName().substring(6, 9));
                        GradientSettings.setLabel(nId > 500 ? "new" : "old");
                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        GradientSettings.setLabel("old");
                    }
                    // Every match overwrites the stored device, but only the first after
                    // restartScan is announced; the announcement also stops the scan.
                    if (sDeviceFound == false) {
                        sDeviceFound = true;
                        notifyDeviceName(device.getName());
                        return;
                    }
                } else {
                    try {
                        setScanEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };
    private boolean scanning = false;
    private RandomAccessFile logFile = null;
    private long logPosition = 0;
    
    /**
     * Searches every characteristic of every service and returns the first whose UUID string
     * equals CHARACTERISTIC_UUID, or null when the list is null or nothing matches.
     */
    private BluetoothGattCharacteristic findCharacteristic(List<BluetoothGattService> services) {
    	if (services == null) return null;
        for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
                String uuid = characteristic.getUuid().toString();
                if (uuid.equals(CHARACTERISTIC_UUID.toString())) { //If there is a characteristic, return it
                    return characteristic;
                }
            }
        }
        return null;
    }

    /**
     * Chooses the pre-Lollipop adapter API or the BluetoothLeScanner by SDK level; after
     * disconnect() leScanner is null, so callers wrap this call in try/catch.
     */
    private void setScanEnabled(boolean bEnable) {
        if (bEnable) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                adapter.startLeScan(leScanCallback);
            } else {
                leScanner.startScan(scanCallback);
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                adapter.stopLeScan(leScanCallback);
            } else {
                leScanner.stopScan(scanCallback);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // class constructor
    public BluetoothLink(Context context) {
        // The receiver registered here is unregistered only in disconnect().
        this.context = context;
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(discoveryReceiver, intentFilter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final BluetoothManager bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = bluetoothManager.getAdapter();
            leScanner = adapter.getBluetoothLeScanner();
            scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanFilters = new ArrayList<ScanFilter>();
        } else { //Get a handle to the default local Bluetooth adapter.
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        // Read once per instance; a later change to the device list has no effect on an existing
        // link.
        sNameFilters = GradientSettings.getDeviceList();
        if (adapter == null) return;
        // Switches Bluetooth off and blocks the constructing thread for five seconds; restartScan
        // switches it back on later.
        if (adapter.isEnabled() == true) {
            adapter.disable();
            try {Thread.sleep(5000);} catch (InterruptedException e) {e.printStackTrace();}
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    public void restartScan() {
        if (adapter != null) {
            if (adapter.isEnabled() == false) adapter.enable();
        }
        sDeviceFound = false;
        try {Thread.sleep(5000);} catch (InterruptedException e) {e.printStackTrace();}
        try {setScanEnabled(true);} catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * Encodes with the platform default charset and writes straight to the socket; it does nothing
     * without a socket, and IO errors are ignored.
     */
    public void writeSocket(String cmd) {
    	byte[] send = cmd.getBytes();
    	try {
    		if(socket != null) {
    			if(socket != null) {
    				socket.getOutputStream().write(send, 0, send.length);
    			}
    		}
    	} catch(IOException e) {
    		
    	}
    	
    }
    
    /**
     * Does nothing until a GATT connection exists and a characteristic has been chosen; the write
     * result is not checked.
     */
    public void sendToGatt(String Packet) {
        if (gatt == null) return;
        if (mCharacteristic != null) {
            final BluetoothGattCharacteristic characteristic = mCharacteristic;
            characteristic.setValue(Packet.getBytes());
            gatt.writeCharacteristic(characteristic);
        }
    }
    /**
     * The path depends on deviceSelected: a device accepted by classic discovery gets a blocking
     * RFCOMM connect; any other device gets a GATT connection.
     */
    public void connect(BluetoothDevice device) {
        if (deviceSelected) { // a bonded serial device found by classic discovery
            try {
                socket = device.createRfcommSocketToServiceRecord(SERIAL_UUID);
                // connect() blocks until the link is up or fails; on failure the streams stay null
                // and run() keeps idling.
                socket.connect();
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }
        // Only one GATT connection is opened; calls made while one exists are ignored. The LE scan
        // is stopped once connecting begins.
        if (gatt == null) {
            gatt = device.connectGatt(context, false, gattCallback);
            try {
                setScanEnabled(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    /**
     * Stops scanning and sends message 2 with no object, but only when a handler is set; the
     * device details are read from GradientSettings, which each caller fills first.
     */
    public void notifyDeviceName(String szName) {
        if (handler != null) {
            try {setScanEnabled(false);} catch (Exception e) {e.printStackTrace();}
            handler.obtainMessage(2).sendToTarget();
        }
    }

    /**
     * Setting stopped ends run() within one poll, after which run() sends message 2.
     */
    public void disconnect() {
    	stopped = true;
    	// The socket is closed only when both streams exist; an IO error while closing still nulls
    	// all three fields.
    	if(socket != null && inputStream != null && outputStream != null) {
	    	try {
	    		inputStream.close();
	    		outputStream.close();
	    		inputStream = null;
	    		outputStream = null;
	    		if(socket != null) {
	    			socket.close();
	    			socket = null;
	    		}
	    	} catch(IOException e) {
	    		inputStream = null;
	    		outputStream = null;
	    		socket = null;
	    	}
    	}
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        try {
            setScanEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Dropped after the scan stops, so any later setScanEnabled call on API 21+ throws and is
        // caught by its caller.
        leScanner = null;
        try {
            // A second disconnect() throws IllegalArgumentException because the receiver is
            // already gone; it is caught and printed.
            context.unregisterReceiver(discoveryReceiver);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // a frame is enclosed in '<' and '>'
    public boolean isValidFrame(String cmd) {
        // Does not trim, so leading or trailing whitespace fails; "<>" passes and an empty string
        // fails.
        if(cmd.startsWith("<") && cmd.endsWith(">")) return true;
        return false;
    }
    
    // reads the serial stream until stopped and forwards every valid frame
    public void run() {
    	byte[] buffer = new byte[bufferSize * 2];
    	String szData = null;
    	// restartScan runs on this thread, so the link sleeps five seconds before it polls.
    	restartScan();
        // loop infinitely until told to stop
        outer:
        while(!stopped) {
            try { 
            	// read during incoming data
            	if(inputStream != null && inputStream.available() > 0) {
            		if(inputStream.read(buffer) > 0) {
            			// The whole buffer is decoded; trim drops the zero bytes after the data,
            			// which is why the buffer is zero-filled after each read. Example:
            			// "<A,1>\r\n<B,2>\r\n" gives the items "<A,1>" and "<B,2>".
            			szData = new String(buffer);
            			szData = szData.trim();
            			String[] items = szData.split("\r\n");
            			for(String sz : items) {
            				// The device's ready message is answered with a fixed reply over the
            				// socket, and then, being a valid frame, is also forwarded to the
            				// handler.
            				if(sz.indexOf("<BT,BT_Ready>") != -1) {
            					writeSocket("<BT,1234567890AB>");
            				}
            				if(handler != null && isValidFrame(sz)) {
            					handler.obtainMessage(1, sz).sendToTarget();
            				}
            			}
            			Arrays.fill(buffer, (byte)0);
            		}
                } else { // wait a bit if no data is being received
                    SystemClock.sleep(100);
                }
            } catch(IOException e) {
                // Any IO error ends the loop for good; a new BluetoothLink is needed to read
                // again.
                stopped = true;
                break outer;
            }
        }
        // Message 2 here means the read loop has ended, although notifyDeviceName uses the same
        // code.
        if(handler != null) handler.obtainMessage(2).sendToTarget(); // notify caller
    }
}

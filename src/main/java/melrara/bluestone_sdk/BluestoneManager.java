/*
 * Scans Bluetooth LE advertisements and keeps one BlueStone record per advertised id. It tracks
 * RSSI per device and reports the strongest device to a BlueStoneListener as in range or out of
 * range. A device that advertises itself as connectable gets a single GATT connection. In config
 * mode the command string is written to it; in DFU mode it is switched into DFU and a firmware
 * upload is started with the Nordic DFU library. Adapter on/off broadcasts start and stop
 * scanning. setListener must come before scanning, because the scan paths call the listener
 * without a null check.
 */
package melrara.bluestone_sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

/**
 * Registered as a receiver in the constructor for adapter state changes only, and unregistered in
 * kill.
 */
public class BluestoneManager extends BroadcastReceiver {

    private static final String TAG = BluestoneManager.class.getSimpleName();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private BlueStoneListener mBlueStoneListener;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    private BluetoothGatt mGatt;
    /**
     * Set in parseScanRecord just before connecting, and read later in onServicesDiscovered to
     * choose between the config write and the DFU steps.
     */
    private int CONNECTION_MODE = 0;
    private static final int CONFIG_MODE = 0;
    private static final int DFU_MODE = 1;
    public boolean DFU_ENABLED = true;
    public boolean CONFIG_ENABLED = true;

    private int REQUEST_ENABLE_BT = 1;
    /**
     * Id of the advertisement currently being parsed; parseScanRecord compares it with the
     * strongest device's id.
     */
    private String bindTargetId;

    /**
     * 10 * 60 * 1000 = 600000 ms, the interval at which the periodic runnable restarts the scan.
     */
    private long SCAN_PERIOD = 10 * 60 * 1000;
    /**
     * Stored as a positive magnitude: a device is in range when its median RSSI is at least
     * -rssiIgnore, e.g. -50 >= -55 passes and -60 does not.
     */
    private int rssiIgnore = 55;
    private int precision = 25;
    /**
     * Cleared after each backend update and set back 5 s later by a Timer, so a backend update is
     * sent at most once per 5 s.
     */
    private boolean update_free = true;

    /**
     * Compared as text with the firmware byte decoded as decimal text; the constructor replaces it
     * with the stored preference when one exists.
     */
    private String LATEST_FIRMWARE = "61";
    /**
     * Written as-is to the config characteristic; configBS swaps single characters in it by index.
     */
    private String config_command = "abbbaba";
    private BlueStone currentBlueStone;
    private long lastProductUpdate;

    /**
     * Keyed by the 12-character hex id taken from advertisement bytes 7 to 12.
     */
    private HashMap<String, BlueStone> products = new HashMap<>();

    private Context context;
    private SharedPreferences mSharedPreferences;
    private Handler mHandler;

    /**
     * The receiver is registered before the adapter check, so kill still has something to
     * unregister even when the constructor returns early. The early return also skips the
     * preferences and the scan callbacks.
     */
    public BluestoneManager(Context context) {
        this.context = context;
        precision *= 5;

        mHandler = new Handler();
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "BLE Not Supported", Toast.LENGTH_SHORT).show();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Toast.makeText(context, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        LATEST_FIRMWARE = mSharedPreferences.getString("LATEST_FIRMWARE", "61");

        initScanCallback();

        // Asking to enable Bluetooth casts context to Activity, so this path needs an Activity as
        // context.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Reports this phone's model, OS release and ANDROID_ID to the backend once per manager.
        updateDevice();
    }

    /**
     * stopScan runs while the listener is still set, so the listener gets onScanStop before it is
     * dropped.
     */
    public void kill(){
        stopScan();
        if (mGatt != null)
            mGatt.disconnect();
        context.unregisterReceiver(this);
        mBlueStoneListener = null;
    }

    /**
     * Example: with "abbbaba", command 1 and code 'x', the string becomes "axbbaba". An index
     * outside the string leaves it unchanged.
     */
    public void configBS(int command, char code) {
        config_command = replace(config_command, command, code);
        Log.e(TAG, config_command);

        // Command 1 is the LED setting
        if(command == ConfigBS.CMD_LED)
            for(BlueStone b : products.values()) b.set_LED = false;
    }

    /**
     * Returns the input as-is for null or an out-of-range index, so configBS never throws on a bad
     * command number.
     */
    private String replace(String str, int index, char replace) {
        if (str == null) {
            return str;
        } else if (index < 0 || index >= str.length()) {
            return str;
        }
        char[] chars = str.toCharArray();
        chars[index] = replace;
        return String.valueOf(chars);
    }

    @Override
    public void onReceive(Context con, Intent intent) {
        final String action = intent.getAction();
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    // Scanning resumes only when a listener exists, because startScan calls
                    // listener methods directly.
                    if (mBlueStoneListener != null)
                        startScan();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    if (mBlueStoneListener != null)
                        stopScan();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only one of the two callback fields is set, matching the scan API chosen later by the same
     * SDK check.
     */
    private void initScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onScanResult(int callbackType, ScanResult result) {
                    parseScanRecord(result.getScanRecord().getBytes(), result.getRssi(), result.getDevice());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                }
            };
        } else {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            parseScanRecord(scanRecord, rssi, device);
                        }
                    });
                }
            };
        }
    }

    public void connectToDevice(BluetoothDevice device) {
        // Only one GATT connection at a time. mGatt is cleared on disconnect, which lets the next
        // connectable advertisement connect.
        if (mGatt != null)
            return;

        Log.e(TAG, "connecting...");
        mGatt = device.connectGatt(context, false, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.e(TAG, "connected");
                    // Stopping first removes the pending periodic restart, so startScan leaves a
                    // single one queued.
                    stopScan();
                    startScan();
                    // Service discovery runs 500 ms later on a Timer thread and is skipped if the
                    // connection was already dropped.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(mGatt!=null)
                                mGatt.discoverServices();
                            Log.e(TAG, "discovering services");
                        }
                    },500);

                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.e(TAG, "disconnected");

                    if (mGatt != null) {
                        // The cached service table is cleared before close, and mGatt is nulled so
                        // connectToDevice accepts a new device.
                        refreshDeviceCache(mGatt);
                        mGatt.close();
                        mGatt = null;
                    }
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (CONNECTION_MODE == CONFIG_MODE) {
                BluetoothGattService mCustomService = gatt.getService(ConfigBS.CONFIG_SERVICE_UUID);
                if (mCustomService == null)
                        return;
                BluetoothGattCharacteristic mWriteCharacteristic = mCustomService.getCharacteristic(ConfigBS.CONFIG_CHARACTERISTIC_UUID);
                    if (mWriteCharacteristic == null)
                        return;
                    // The whole command string is written, and the link is dropped 100 ms later
                    // without waiting for a write callback.
                    mWriteCharacteristic.setValue(config_command);
                    gatt.writeCharacteristic(mWriteCharacteristic);

                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(mGatt!=null)
                                mGatt.disconnect();
                            Log.e(TAG, "DONE CONFIG. Disconnecting");
                        }
                    }, 100);
            } else if (CONNECTION_MODE == DFU_MODE) {
                Log.e(TAG, "DFU MODE");
                // DFU mode first enables notifications on the DFU characteristic by writing its
                // descriptor; onDescriptorWrite carries on from there.
                BluetoothGattService DFUService = gatt.getService(ConfigBS.DFU_SERVICE_UUID);
                if (DFUService == null)
                    return;
                BluetoothGattCharacteristic DFUCharacteristic = DFUService.getCharacteristic(ConfigBS.DFU_CHARACTERISTIC_UUID);
                if (DFUCharacteristic == null)
                    return;
                BluetoothGattDescriptor DFUDescriptor = DFUCharacteristic.getDescriptor(ConfigBS.DFU_DESCRIPTOR_UUID);
                if (DFUDescriptor == null)
                    return;
                DFUDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(DFUDescriptor))
                    Log.e(TAG, "DFU Descriptor write failed");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);

            // Descriptor writes on any other characteristic are ignored.
            if (!descriptor.getCharacteristic().getUuid().equals(ConfigBS.DFU_CHARACTERISTIC_UUID))
                return;

            BluetoothGattCharacteristic mWriteCharacteristic = descriptor.getCharacteristic();

            // The command is packed as an unsigned 32-bit value at offset 0 of the characteristic.
            mWriteCharacteristic.setValue(ConfigBS.DFU_APPLICATION_COMMAND, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
            gatt.writeCharacteristic(mWriteCharacteristic);

            // The device is captured here because the disconnect below leads to mGatt being nulled
            // before the upload runs.
            final BluetoothDevice DFUDevice = gatt.getDevice();

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if(mGatt!=null){
                        Log.e(TAG, "disconnecting");
                        mGatt.disconnect();
                    }
                }
            }, 100);

            // The upload starts 400 ms after the disconnect is requested, using the captured
            // device rather than the GATT connection.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.e(TAG, "starting upload");
                    upload(DFUDevice);
                }
            }, 500);
        }
    };

    // Calls the hidden BluetoothGatt.refresh() to clear the cached services
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // getMethod throws rather than returning null when refresh is absent; the catch turns
            // that, or a failed invoke, into false.
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }


    /**
     * Main pipeline for each advertisement. It records the sample, finds the device with the
     * strongest median RSSI and decodes that device's fields. It then either connects
     * (connectable) or reports in-range or out-of-range to the listener.
     */
    private void parseScanRecord(byte[] scanRecord, int rssi, BluetoothDevice device) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // On the legacy API the scan is restarted on every advertisement received.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }

        // The fields read below end at byte 24, so 25 bytes are the minimum accepted.
        if (scanRecord == null || scanRecord.length < 25)
            return;

        // Bytes 7 to 12 become a 12-character lowercase hex id, e.g. {0x0A, 0xFF, ...} gives
        // "0aff...".
        bindTargetId = bytesToHex(Arrays.copyOfRange(scanRecord, 7, 13));

        if(!products.containsKey(bindTargetId)) {
            BlueStone e = new BlueStone();
            e.id = bindTargetId;
            products.put(e.id, e);

            // The device handle is stored only on first sighting and is not updated afterwards.
            e.device = device;
        }

        BlueStone blueStone = products.get(bindTargetId);
        // Byte 17 is the same byte decoded below as rtc2.
        blueStone.counter = scanRecord[17];
        blueStone.rssiList.add(new TimedRssi(bindTargetId, rssi, System.currentTimeMillis()));

        // Pick the device with the strongest median RSSI
        int maxRSSI = -160;
        // averageRssi also drops stale samples, so every known device is pruned on each
        // advertisement.
        for(BlueStone b : products.values()) {
            int tempRSSI = b.averageRssi();
            if(tempRSSI > maxRSSI) {
                maxRSSI = tempRSSI;
                blueStone = b;
            }
        }
        // From here rssi means the strongest median, which is what the range check uses.
        rssi = maxRSSI;
        // The advert carries the advertiser's fields: only the strongest one's own advert is reported
        if (!blueStone.id.equals(bindTargetId))
            return;

        if(blueStone.ingoreCounter == blueStone.counter);

        // The same current device is re-reported at most once every 300 ms.
        if(currentBlueStone == blueStone && System.currentTimeMillis() - lastProductUpdate < 300) return;

        // Bytes 13 to 19 each become the decimal text of one signed byte. Bytes 20 to 24 become
        // config, keeping letters only.
        int offset = 13;
        blueStone.firmware = ByteArrayToString(Arrays.copyOfRange(scanRecord, offset, offset += 1));
        blueStone.batt_init = ByteArrayToString(Arrays.copyOfRange(scanRecord, offset, offset += 1));
        blueStone.batt_cur = ByteArrayToString(Arrays.copyOfRange(scanRecord, offset, offset += 1));
        blueStone.rtc1 = ByteArrayToString(Arrays.copyOfRange(scanRecord, offset, offset += 1));
        blueStone.rtc2 = ByteArrayToString(Arrays.copyOfRange(scanRecord, offset, offset += 1));
        blueStone.motion = ByteArrayToString(Arrays.copyOfRange(scanRecord, offset, offset += 1));
        blueStone.connectable = ByteArrayToString(Arrays.copyOfRange(scanRecord, offset, offset += 1));
        blueStone.config = ByteArrayToCharString(Arrays.copyOfRange(scanRecord, offset, offset += 5));

        // Big-endian unsigned 16-bit values from bytes 7-8 and 10-11, e.g. 0x12, 0x34 gives 4660.
        int major = byteToInt16(Arrays.copyOfRange(scanRecord, 7, 9));
        int minor = byteToInt16(Arrays.copyOfRange(scanRecord, 10, 12));

        final String UUID = "1100-65535-0011";

        // A connectable device is connected in DFU mode when DFU_ENABLED is set and its firmware
        // text differs from LATEST_FIRMWARE; otherwise config mode is used. Either way the
        // listener is not called for it.
        if(blueStone.connectable.equals("1")){
            if(DFU_ENABLED && !blueStone.firmware.equals(LATEST_FIRMWARE))
                CONNECTION_MODE = DFU_MODE;
            else
                CONNECTION_MODE = CONFIG_MODE;

            connectToDevice(blueStone.device);
            return;
        }

        // In range means the motion byte is not 1 and the strongest median clears the threshold,
        // e.g. -50 >= -55.
        if(!blueStone.motion.equals("1") && rssi >= -rssiIgnore) {

            // The previous current device has its counter marked as ignored before it is replaced.
            if(currentBlueStone != null)
                currentBlueStone.ingoreCounter = currentBlueStone.counter;

            currentBlueStone = blueStone;

            blueStone.ingoreCounter = blueStone.counter;
            lastProductUpdate = System.currentTimeMillis();

            if(update_free) {
                Log.e(TAG, "RUN");
                // The backend gets this device's id, battery, firmware and the two rtc bytes.
                updateBlueStone(bindTargetId, blueStone.batt_cur, blueStone.firmware, blueStone.rtc1, blueStone.rtc2);
                update_free = false;

                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        update_free = true;
                    }
                }, 5000);
            }
            // Requires setListener to have been called; there is no null check here.
            mBlueStoneListener.onBlueStoneCallBack(blueStone, true, UUID, major, minor);
        }
        else
            mBlueStoneListener.onBlueStoneCallBack(blueStone, false, UUID, major, minor);
    }

    /**
     * Each byte is appended as signed decimal, e.g. 61 gives "61" and 0xC8 gives "-56"; the
     * builder capacity is only a size hint.
     */
    private String ByteArrayToString(byte[] ba){
        StringBuilder hex = new StringBuilder(ba.length * 2);
        for (byte b : ba)
            hex.append(b + "");
        return hex.toString();
    }

    private String ByteArrayToCharString(byte[] ba){
        // Decoded with the platform default charset, then reduced to lowercase letters, e.g.
        // "AB1c" gives "abc".
        String string = new String(ba);
        string = string.replaceAll("[^a-zA-Z]", "").toLowerCase();
        return string;
    }

    protected static final char[] hexArray = "0123456789abcdef".toCharArray();

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF treats the byte as unsigned, so 0xFF maps to "ff" and not to a
            // negative index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static int byteToInt16(byte[] bytes) {
        // Masking both bytes removes sign extension, so the result is always in the range 0 to
        // 65535.
        return ((bytes[0] << 8) & 0x0000ff00) | (bytes[1] & 0x000000ff);
    }

    public void setListener(BlueStoneListener mBlueStoneListener) {
        this.mBlueStoneListener = mBlueStoneListener;
        // Setting the listener starts scanning immediately.
        startScan();
    }

    public void stopScan() {
        // Clears every pending runnable on the handler, including the periodic restart.
        mHandler.removeCallbacksAndMessages(null);
        if (mBlueStoneListener != null)
            mBlueStoneListener.onScanStop();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        else if (mLEScanner != null) {
            try {
                mLEScanner.stopScan(mScanCallback);
            } catch (IllegalStateException e) {
                // Bluetooth is already off, and its scans with it
            }
        }
    }

    public void startScan() {
        // With Bluetooth off, the user is asked to enable it and nothing starts here; the STATE_ON
        // broadcast restarts the scan if a listener is set.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // Low-latency mode with a manufacturer-data filter. The legacy API path has no filter.
            settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            filters = new ArrayList<ScanFilter>();

            filters.add(new ScanFilter.Builder().setManufacturerData(ConfigBS.BLUESTONE_MANUFACTURER_SPECIFIC_ID, ConfigBS.BLUESTONE_MANUFACTURER_SPECIFIC_DATA).build());
        }

        // Restart the scan after each scan period
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBlueStoneListener.onScanStop();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } else {
                    mLEScanner.stopScan(mScanCallback);
                    mLEScanner.startScan(filters, settings, mScanCallback);
                }
                mHandler.postDelayed(this, SCAN_PERIOD);
            }
        }, SCAN_PERIOD);

        mBlueStoneListener.onScanStart();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        else
            mLEScanner.startScan(filters, settings, mScanCallback);
    }

    public interface BlueStoneListener {
        void onBlueStoneCallBack(BlueStone item, boolean inRange, String uuid, int major, int minor);
        void onScanStop();
        void onScanStart();
    }

    public void updateRange(int newRssi){
        // Accepted values run from -110 to -10. Anything else falls back to -55, and, e.g., -70
        // sets the threshold to -70.
        if(newRssi>-10 || newRssi<-110)
            newRssi = -55;

        this.rssiIgnore = -newRssi;
    }

    public void updateScanTimeout(long newScanPeriod){
        // Periods under 10 s or over 6,000,000 ms are replaced by 600000 ms.
        if(newScanPeriod < 10*1000 || newScanPeriod > 10*60*10000)
            newScanPeriod = 10*60*1000;

        SCAN_PERIOD = newScanPeriod;
    }


    private void updateDevice() {
        class UpdateDevice extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A reply other than "success" is shown to the user as a long toast.
                if (!s.equals("success"))
                    Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            }

            @Override
            protected String doInBackground(Void... v) {
                String model=Build.MODEL;
                String version=Build.VERSION.RELEASE;
                // The secure ANDROID_ID is sent as this phone's uuid.
                String uuid = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String type = "Android";
                HashMap<String,String> params = new HashMap<>();
                params.put("uuid",uuid);
                params.put("type",type);
                params.put("model",model);
                params.put("version",version);
                RequestHandlerSQL rh = new RequestHandlerSQL();
                String res = rh.sendPostRequest("http://backend.example/api/updateDevice.php",params);
                return res;
            }
        }

        UpdateDevice ae = new UpdateDevice();
        ae.execute();
    }

    private void updateBlueStone(final String mac, final String batt, final String firmware, final String days, final String hours) {
        class UpdateBlueStone extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (!s.equals("success"))
                    Toast.makeText(context, s, Toast.LENGTH_LONG).show();
            }

            @Override
            protected String doInBackground(Void... v) {
                HashMap<String,String> params = new HashMap<>();
                params.put("mac",mac);
                params.put("firmware",firmware);
                params.put("battery",batt);
                // The two rtc strings are combined as days and hours, e.g. "12" and "5" give "12d
                // 5h".
                params.put("time_alive",days.trim()+"d "+hours.trim()+"h");
                RequestHandlerSQL rh = new RequestHandlerSQL();
                String res = rh.sendPostRequest("http://backend.example/api/updateBluestone.php",params);
                return res;
            }
        }

        UpdateBlueStone ae = new UpdateBlueStone();
        ae.execute();
    }

    private void upload(BluetoothDevice device) {
        // Fixed to the application type, which selects the hex-plus-init-file branch below.
        int mFileType = DfuBaseService.TYPE_APPLICATION;
        final boolean keepBond = false;

        // Firmware and init files are looked up in a fixed folder in public external storage.
        // Without the hex file the upload is silently skipped.
        File rootPath = Environment.getExternalStoragePublicDirectory("/New Folder");
        final File file = new File(rootPath, "nrf51422_xxac_s110.hex");
        final String mFilePath = file.getPath();

        final File fileInit = new File(rootPath, "nrf51422_xxac_s110.dat");
        final String mInitFilePath = fileInit.getPath();

        if (!file.exists())
            return;

        final DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                .setDeviceName(device.getName())
                .setKeepBond(keepBond);

        // File type 0 means a zip package
        if (mFileType == DfuBaseService.TYPE_AUTO)
            starter.setZip(null, mFilePath);
        else {
            starter.setBinOrHex(mFileType, null, mFilePath)
                    .setInitFile(null, mInitFilePath);
        }
        // Hands the upload to the DFU service with the configured device address, name and files.
        starter.start(context, DfuService.class);
    }
}

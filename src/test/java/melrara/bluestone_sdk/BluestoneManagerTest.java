/*
 * Tests BluestoneManager on Robolectric against a local BackendStub and BlueStoneBeacon adverts.
 * The listener records each callback as a line in events and the last item in heard. Each test
 * builds a manager and then drives beacons, preferences, files or Bluetooth state. It checks
 * events, backend rows, toasts, started activities or services, and active scans. setUp routes
 * HTTP through the stub and gives the phone an id, BLE and an enabled adapter. tearDown stops the
 * stub and fails the test if any thread threw.
 */
package melrara.bluestone_sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;
import stubs.BackendStub;
import stubs.BlueStoneBeacon;

@RunWith(RobolectricTestRunner.class)
public class BluestoneManagerTest {
    private BackendStub backend;
    private Activity activity;
    /**
     * One line per callback, either "<id> in|out <uuid> <major> <minor>", "start" or "stop". Tests
     * compare these lines by index.
     */
    private final List<String> events = new ArrayList<>();
    private BlueStone heard;
    /**
     * Exceptions on the SDK's background threads would not fail a test by themselves, so the
     * handler set in setUp collects them here for tearDown.
     */
    private final List<Throwable> crashes = new ArrayList<>();

    private final BluestoneManager.BlueStoneListener listener = new BluestoneManager.BlueStoneListener() {
        @Override
        public void onBlueStoneCallBack(BlueStone item, boolean inRange, String uuid, int major, int minor) {
            heard = item;
            events.add(item.id + (inRange ? " in " : " out ") + uuid + " " + major + " " + minor);
        }

        @Override
        public void onScanStop() {
            events.add("stop");
        }

        @Override
        public void onScanStart() {
            events.add("start");
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = new BackendStub(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        // A plain Activity serves as the context, so the manager's toasts, activity requests and
        // started services can be read from its shadow.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void tearDown() {
        backend.stop();
        assertEquals("no thread crashed", List.of(), crashes);
    }

    /**
     * Polls for up to 5 s, idling the main looper every 20 ms so that work posted from worker
     * threads runs; it fails with "timed out" at the deadline.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    /**
     * Waits until the phone's registration post has reached the backend before setting the
     * listener. setListener starts the scan, so events then begins with "start".
     */
    private BluestoneManager scanning() throws InterruptedException {
        BluestoneManager manager = new BluestoneManager(activity);
        waitFor(() -> backend.devices.containsKey("phone-1"));
        manager.setListener(listener);
        return manager;
    }

    @Test
    public void startRegistersThePhoneOrAsksForBluetooth() throws Exception {
        BluestoneManager manager = new BluestoneManager(activity);
        waitFor(() -> backend.devices.containsKey("phone-1"));
        assertEquals(Map.of("uuid", "phone-1", "type", "Android", "model", Build.MODEL, "version", Build.VERSION.RELEASE),
                backend.devices.get("phone-1"));
        // The "success" answer to the registration is not toasted.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));

        // With the adapter off, both a new manager and setListener ask the user to enable
        // Bluetooth instead of scanning, and no callback fires.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        new BluestoneManager(activity);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        manager.setListener(listener);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(events.isEmpty());
    }

    @Test
    public void startWithoutBleOrAdapterToastsAndAnErrorAnswerIsToasted() throws Exception {
        // With no BLE feature and no adapter, two toasts appear, and the not-supported string
        // resource is the later one.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        new BluestoneManager(activity);
        assertTrue(ShadowToast.showedToast("BLE Not Supported"));
        assertEquals(activity.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // An empty ANDROID_ID is posted as the uuid. The backend answers "Missing field: uuid",
        // the manager toasts that answer, and no row is stored.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        new BluestoneManager(activity);
        waitFor(() -> "Missing field: uuid".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend.devices.isEmpty());
    }

    @Test
    public void scanIsFilteredAndRestartedEachPeriod() throws Exception {
        BluestoneManager manager = new BluestoneManager(activity);
        // Even with this timeout, no stop arrives in the first 9 minutes, one arrives by the 10th,
        // and another 10 minutes later.
        manager.updateScanTimeout(1000);
        manager.setListener(listener);
        ShadowBluetoothLeScanner.ScanParams scan = activeScans().get(0);
        // Only adverts that pass this manufacturer filter reach the callback, which is how
        // BlueStoneBeacon.advertise decides delivery.
        assertEquals(ConfigBS.BLUESTONE_MANUFACTURER_SPECIFIC_ID, scan.scanFilters().get(0).getManufacturerId());
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings().getScanMode());
        assertEquals(List.of("start"), events);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals(List.of("start"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(List.of("start", "stop"), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(List.of("start", "stop", "stop"), events);
        // A single scan stays active after two stops, so each period restarts the scan without a
        // "start" callback.
        assertEquals(1, activeScans().size());
    }

    @Test
    public void theStrongestBlueStoneIsHeardWithItsFields() throws Exception {
        scanning();
        BlueStoneBeacon far = new BlueStoneBeacon("0102030405a6");
        BlueStoneBeacon near = new BlueStoneBeacon("a1b2c3d4e5f6");
        // The first advert is heard even at -70, reported as out of range.
        far.advertise(-70);
        assertEquals("0102030405a6 out 1100-65535-0011 258 1029", events.get(1));
        near.advertise(-50);
        assertEquals("a1b2c3d4e5f6 in 1100-65535-0011 41394 54501", events.get(2));
        assertEquals(List.of("a1b2c3d4e5f6", "61", "100", "90", "3", "7", "0", "0", "abbba"), List.of(heard.id,
                heard.firmware, heard.batt_init, heard.batt_cur, heard.rtc1, heard.rtc2, heard.motion, heard.connectable, heard.config));

        // The same id within 300 ms adds no event. After the sleep a changed advert at -50 is
        // heard again, now as out of range while motion is 1.
        near.advertise(-50);
        assertEquals("the same one within 300 ms is skipped", 3, events.size());
        Thread.sleep(300);
        near.motion = 1;
        near.advertise(-50);
        assertEquals("a1b2c3d4e5f6 out 1100-65535-0011 41394 54501", events.get(3));
        // A weaker BlueStone stays unheard while a stronger one is held.
        far.advertise(-70);
        assertEquals("a weaker one is not heard while a stronger one is", 4, events.size());
        // Throws NotSerializableException if BlueStone stops being Serializable.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(heard);
    }

    @Test
    public void anInRangeBlueStoneIsReportedOnceIn5s() throws Exception {
        scanning();
        BlueStoneBeacon beacon = new BlueStoneBeacon("a1b2c3d4e5f6");
        beacon.advertise(-40);
        // time_alive "3d 7h" matches the beacon's rtc1 3 and rtc2 7, and battery is the current
        // charge, not the initial one.
        waitFor(() -> backend.bluestones.containsKey("a1b2c3d4e5f6"));
        assertEquals(Map.of("mac", "a1b2c3d4e5f6", "firmware", "61", "battery", "90", "time_alive", "3d 7h"),
                backend.bluestones.get("a1b2c3d4e5f6"));

        Thread.sleep(300);
        beacon.battCur = 80;
        // This advert, 300 ms after the first, fires a callback. The backend still shows battery
        // 90 half a second later, so no second report goes out within the 5 s.
        beacon.advertise(-40);
        assertEquals(3, events.size());
        Thread.sleep(500);
        assertEquals("90", backend.bluestones.get("a1b2c3d4e5f6").get("battery"));
        shadowOf(Looper.getMainLooper()).idle();
        // The backend's "success" reply to the report is not toasted.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateRangeMovesTheLimitAndFallsBackTo55() throws Exception {
        BluestoneManager manager = scanning();
        BlueStoneBeacon beacon = new BlueStoneBeacon("a1b2c3d4e5f6");
        // -80 puts an advert at -70 in range, and -5 puts it out. A later -50 counting as in range
        // shows that -5 is not kept as the limit.
        manager.updateRange(-80);
        beacon.advertise(-70);
        assertTrue(events.get(1).contains(" in "));
        manager.updateRange(-5);
        // Each 300 ms sleep gets past the repeat filter so the next advert is heard.
        Thread.sleep(300);
        beacon.advertise(-70);
        assertTrue(events.get(2).contains(" out "));
        Thread.sleep(300);
        beacon.advertise(-50);
        assertTrue(events.get(3).contains(" in "));
    }

    @Test
    public void configIsWrittenToAConnectableBlueStoneOnTheLatestFirmware() throws Exception {
        // A stored LATEST_FIRMWARE of 60 makes a firmware-60 beacon current, so it is configured
        // rather than updated.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LATEST_FIRMWARE", "60").commit();
        BluestoneManager manager = scanning();
        BlueStoneBeacon beacon = new BlueStoneBeacon("a1b2c3d4e5f6");
        beacon.firmware = 60;
        beacon.advertise(-40);
        assertTrue(heard.set_LED);
        // set_LED starts true on the heard BlueStone; this LED command clears it.
        manager.configBS(ConfigBS.CMD_LED, ConfigBS.CODE_LED_ON);
        assertFalse(heard.set_LED);

        // Once connectable, the next advert makes the manager connect, write the config
        // characteristic and close the connection, leaving the DFU descriptor unwritten.
        beacon.connectable = 1;
        Thread.sleep(300);
        beacon.advertise(-40);
        waitFor(() -> beacon.gatt != null && shadowOf(beacon.gatt).isClosed());
        assertEquals("aabbaba", new String(beacon.configCharacteristic.getValue()));
        assertNull(beacon.dfuDescriptor.getValue());

        // The BlueStone drops the connection before its services are discovered
        Thread.sleep(300);
        beacon.advertise(-40);
        waitFor(() -> shadowOf(beacon.gatt).isConnected());
        beacon.gatt.disconnect();
        // The sleep lets the disconnect callbacks run, and tearDown then catches any thread they
        // crashed.
        Thread.sleep(600);
    }

    @Test
    public void olderFirmwareIsUpdatedFromTheHexFile() throws Exception {
        // Without LATEST_FIRMWARE, firmware 60 is treated as older. The manager enables DFU
        // notifications and writes the checked bytes, but starts no service while the hex file is
        // absent.
        scanning();
        BlueStoneBeacon beacon = new BlueStoneBeacon("a1b2c3d4e5f6");
        beacon.connectable = 1;
        beacon.firmware = 60;
        beacon.advertise(-40);
        waitFor(() -> beacon.gatt != null && shadowOf(beacon.gatt).isClosed());
        Thread.sleep(600);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, beacon.dfuDescriptor.getValue());
        assertArrayEquals(new byte[] {1, 4, 0, 0}, shadowOf(beacon.gatt).getLatestWrittenBytes());
        assertNull("no hex file, no upload", shadowOf(activity).getNextStartedService());

        // Robolectric resolves the SDK's "/New Folder" from the file system's root
        File folder = Environment.getExternalStoragePublicDirectory("/New Folder");
        File hex = new File(folder, "nrf51422_xxac_s110.hex");
        File dat = new File(folder, "nrf51422_xxac_s110.dat");
        // The finally block deletes the files even if the wait times out, so later tests see no
        // hex file.
        try {
            assertTrue(hex.createNewFile() && dat.createNewFile());
            Thread.sleep(300);
            beacon.advertise(-40);
            waitFor(() -> shadowOf(activity).peekNextStartedService() != null);
        } finally {
            hex.delete();
            dat.delete();
            folder.delete();
        }
        // The DfuService intent carries the beacon's address and the paths of both the hex and dat
        // files.
        Intent upload = shadowOf(activity).getNextStartedService();
        assertEquals(DfuService.class.getName(), upload.getComponent().getClassName());
        assertEquals(beacon.device.getAddress(), upload.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(hex.getPath(), upload.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(dat.getPath(), upload.getStringExtra(DfuBaseService.EXTRA_INIT_FILE_PATH));
    }

    @Test
    public void bluetoothStateStartsAndStopsTheScan() throws Exception {
        scanning();
        // The adapter state is changed along with the broadcast, because the broadcast alone only
        // notifies the manager.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "stop"), events);
        assertTrue(activeScans().isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("start", "stop", "start"), events);
        assertEquals(1, activeScans().size());
    }

    @Test
    public void stopScanAndKill() throws Exception {
        BluestoneManager manager = scanning();
        // stopScan also cancels the periodic restart, so no scan reappears after 10 minutes.
        manager.stopScan();
        assertEquals(List.of("start", "stop"), events);
        assertTrue(activeScans().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue("no restart after stopScan", activeScans().isEmpty());

        // setListener starts scanning again. kill() then stops it and unregisters the state
        // receiver, and no scan comes back afterwards.
        manager.setListener(listener);
        manager.kill();
        assertEquals(List.of("start", "stop", "start", "stop"), events);
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(activeScans().isEmpty());
        // kill() on a manager that never got a listener must also complete without throwing.
        new BluestoneManager(activity).kill();
    }
}

/*
 * Drives the example end to end on Robolectric. A local BackendStub receives the SDK's HTTP posts
 * through the proxy properties, and the phone gets an ANDROID_ID, BLE support and an enabled
 * adapter. ExampleActivity is then started, and each BlueStone line of the input file is
 * advertised once. Every advert gets about five seconds of main-looper time before the next line.
 * Finally the activity is destroyed and the phone and BlueStone rows the backend stored are
 * printed.
 */
package melrara.bluestone_sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.BackendStub;
import stubs.BlueStoneBeacon;

/**
 * Runs ExampleActivity on Robolectric, the Android host here: the beacon stand-in advertises the BlueStones
 * of the file (-Dbluestones=..., example/bluestones.txt by default) and the backend stand-in takes the reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Port 0 lets the OS choose a free port, and port() reads it back for the proxy setting.
        BackendStub backend = new BackendStub(0);
        // The SDK's URLs stay as they are, and HttpURLConnection sends them through this proxy to
        // the local server. These properties must therefore be set before the first request, which
        // the activity's setup triggers.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        Application phone = RuntimeEnvironment.getApplication();
        // The SDK registers the phone under this id, which becomes the key of backend.devices.
        Settings.Secure.putString(phone.getContentResolver(), Settings.Secure.ANDROID_ID, "example-phone");
        shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
        // Each line holds ten whitespace-separated fields: id, RSSI, firmware, initial battery,
        // current battery, rtc1, rtc2, motion, connectable and config. Lines with fewer fields,
        // and lines whose first field starts with #, are skipped.
        for (String line : Files.readAllLines(Path.of(System.getProperty("bluestones", "example/bluestones.txt")))) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 10 || f[0].startsWith("#"))
                continue;
            BlueStoneBeacon beacon = new BlueStoneBeacon(f[0]);
            beacon.firmware = Integer.parseInt(f[2]);
            beacon.battInit = Integer.parseInt(f[3]);
            beacon.battCur = Integer.parseInt(f[4]);
            beacon.rtc1 = Integer.parseInt(f[5]);
            beacon.rtc2 = Integer.parseInt(f[6]);
            beacon.motion = Integer.parseInt(f[7]);
            beacon.connectable = Integer.parseInt(f[8]);
            beacon.config = f[9];
            // The advert is called only after every field is set, because advert() reads the
            // fields at this moment; f[1] is the RSSI it is heard at.
            beacon.advertise(Integer.parseInt(f[1]));
            // The SDK reports one BlueStone to the backend every 5 s
            for (int i = 0; i < 52; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Destroying the activity runs kill() before the rows are read.
        app.destroy();
        System.out.println("Backend stand-in's rows:");
        backend.devices.values().forEach(System.out::println);
        backend.bluestones.values().forEach(System.out::println);
        backend.stop();
    }
}

/*
 * Builds a BluestoneManager when the activity is created, sets its RSSI range to -60 and prints
 * every scan and BlueStone callback. onDestroy kills the manager before the activity itself goes
 * away.
 */
package melrara.bluestone_sdk.example;

import android.app.Activity;
import android.os.Bundle;

import melrara.bluestone_sdk.BlueStone;
import melrara.bluestone_sdk.BluestoneManager;

/**
 * The app's part: creates the SDK, sets a range and prints what it hears
 */
public class ExampleActivity extends Activity {
    private BluestoneManager bluestoneManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bluestoneManager = new BluestoneManager(this);
        // This value is the RSSI limit behind the callback's inRange flag. The test's updateRange
        // cases show that a signal stronger than the limit counts as in range.
        bluestoneManager.updateRange(-60);
        bluestoneManager.setListener(new BluestoneManager.BlueStoneListener() {
            @Override
            public void onBlueStoneCallBack(BlueStone item, boolean inRange, String uuid, int major, int minor) {
                System.out.println("BlueStone " + item.id + (inRange ? " in range" : " out of range") + ", firmware "
                        + item.firmware + ", battery " + item.batt_cur + ", major " + major + ", minor " + minor);
            }

            @Override
            public void onScanStop() {
                System.out.println("scan stopped");
            }

            @Override
            public void onScanStart() {
                System.out.println("scan started");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // kill() stops the scan and unregisters the Bluetooth state receiver that sits on the
        // application, so neither outlives this activity.
        bluestoneManager.kill();
        super.onDestroy();
    }
}

/*
 * Holds what was last decoded from one device's advertisement, plus its recent timestamped RSSI
 * samples. averageRssi prunes those samples and caches the result in average_RSSI. The Bluetooth
 * device handle is transient, so it is skipped when the object is serialized.
 */
package melrara.bluestone_sdk;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlueStone implements Serializable {
    public transient BluetoothDevice device;
    public String id;
    public String connectable;
    public String firmware;
    public String batt_init;
    public String batt_cur;
    public String rtc1;
    public String rtc2;
    public String motion;
    public String config;
    public byte counter;
    public byte ingoreCounter;
    public boolean set_LED = true;
    public String cloud_config;

    public List<TimedRssi> rssiList = new ArrayList<>();
    public int average_RSSI;
    public long cloud_last_update;

    public long lastRssiTime(){
        // The newest sample is at the end because samples are appended in arrival order; an empty
        // list yields 0.
        if(rssiList.size() != 0)
            return rssiList.get(rssiList.size() - 1).timeStamp;
        else
            return 0;
    }

    // Drops samples older than 250 ms and returns the median of the rest
    public int averageRssi() {
        long currentTime = System.currentTimeMillis();
        while (rssiList.size() > 0 && currentTime - rssiList.get(0).timeStamp > 250) {
            rssiList.remove(0);
        }
        if (rssiList.size() > 0) {
            List<Integer> rssis = new ArrayList<>();
            for (TimedRssi TR : rssiList)
                rssis.add(TR.RSSI);
            Collections.sort(rssis);

            int median;
            // With an even count the two middle values are averaged, e.g. sorted [-70, -60, -50,
            // -40] gives (-50 + -60) / 2 = -55.
            if (rssis.size() % 2 == 0)
                median = (rssis.get(rssis.size() / 2) + rssis.get(rssis.size() / 2 - 1)) / 2;
            else
                median = rssis.get(rssis.size() / 2);

            average_RSSI = median;

            return median;
        }
        // With no fresh samples left, this fixed low value is returned and average_RSSI keeps its
        // previous value.
        return -152;
    }
}

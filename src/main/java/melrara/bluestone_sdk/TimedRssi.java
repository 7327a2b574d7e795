package melrara.bluestone_sdk;

import java.io.Serializable;

/**
 * One RSSI sample of a BlueStone and the time it was heard at
 */
public class TimedRssi implements Serializable {
    public String id;
    public int RSSI;
    public long timeStamp;

    public TimedRssi(String id, int RSSI, long timeStamp) {
        this.id = id;
        this.RSSI = RSSI;
        this.timeStamp = timeStamp;
    }
}

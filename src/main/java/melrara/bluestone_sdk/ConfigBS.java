/*
 * Holds the constants a BlueStone client needs: the Bluetooth GATT service, characteristic and
 * descriptor UUIDs for configuration, firmware update and the generic attribute service, plus the
 * command indices and single-letter codes sent to the device. The class has no state or behaviour
 * of its own, so callers read its static fields directly.
 */
package melrara.bluestone_sdk;

import java.util.UUID;

/**
 * used to configure BlueStone settings
 */
public class ConfigBS {
    public static final int BLUESTONE_MANUFACTURER_SPECIFIC_ID = 0xFFFF;
    public static final byte[] BLUESTONE_MANUFACTURER_SPECIFIC_DATA = new byte[0];

    public static final UUID CONFIG_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");

    public static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    public static final UUID DFU_CHARACTERISTIC_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    /**
     * Has the same value as CCCD_DESCRIPTOR_UUID below, so either name finds that descriptor under
     * its own characteristic.
     */
    public static final UUID DFU_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_SERVICE_UUID = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_CHARACTERISTIC_UUID = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static int DFU_APPLICATION_COMMAND = 0x0401;

    /**
     * commands to send to the device
     */
    public static final String CMD_INIT_CODE = "a";
    /**
     * Command indices run from 0 to 6 with no gaps, so each one can index an array of command
     * slots.
     */
    public static final int CMD_INIT = 0;
    public static final int CMD_LED = 1;
    public static final int CMD_MOTION = 2;
    public static final int CMD_MOTION_LED = 3;
    public static final int CMD_MOTION_PW = 4;
    public static final int CMD_INTERVAL = 5;
    public static final int CMD_INTERVAL_PW = 6;
    /**
     * One past the last index, which is the number of commands, so an array of this size fits
     * indices 0 to 6.
     */
    public static final int CMD_LENGTH = 7;

    /**
     * Code letters restart at 'a' in every group, and a letter's meaning differs by group: 'a'
     * turns the LED on but turns motion off. A code therefore only has meaning when paired with
     * its command index.
     */
    public static final char CODE_LED_ON = 'a';

    public static final char CODE_LED_OFF = 'b';

    public static final char CODE_MOTION_OFF = 'a';
    public static final char CODE_MOTION_ON = 'b';
    public static final char CODE_INTERVAL_OFF = 'a';
    public static final char CODE_INTERVAL_BROADCAST_500MS = 'b';
    public static final char CODE_INTERVAL_BROADCAST_1000MS = 'c';
    public static final char CODE_INTERVAL_BROADCAST_2000MS = 'd';

    public static final char CODE_MOTION_LED_OFF = 'a';
    public static final char CODE_MOTION_LED_ON = 'b';

    /**
     * As named, the interval codes rise from N40DBM at 'a' to N16DBM at 'd', while the motion
     * codes below fall from P4DBM at 'a' to N8DBM at 'd'.
     */
    public static final char CODE_INTERVAL_ADV_POWER_N40DBM = 'a';
    public static final char CODE_INTERVAL_ADV_POWER_N30DBM = 'b';
    public static final char CODE_INTERVAL_ADV_POWER_N20DBM = 'c';
    public static final char CODE_INTERVAL_ADV_POWER_N16DBM = 'd';

    public static final char CODE_MOTION_ADV_POWER_P4DBM = 'a';
    public static final char CODE_MOTION_ADV_POWER_0DBM = 'b';
    public static final char CODE_MOTION_ADV_POWER_N4DBM = 'c';
    public static final char CODE_MOTION_ADV_POWER_N8DBM = 'd';
}

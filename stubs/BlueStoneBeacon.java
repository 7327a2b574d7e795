/*
 * Stand-in for a BlueStone beacon, a device that can't be had here, on Robolectric's Bluetooth shadows.
 * It builds its advert from its fields, hands it with an RSSI to the scans whose filters it passes, and
 * answers a GATT connection with the config and DFU services of ConfigBS, whose characteristics and
 * descriptor keep what the SDK wrote.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import melrara.bluestone_sdk.ConfigBS;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class BlueStoneBeacon {
    public final String id;
    public int firmware = 61, battInit = 100, battCur = 90, rtc1 = 3, rtc2 = 7, motion, connectable;
    public String config = "abbba";

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic configCharacteristic = new BluetoothGattCharacteristic(
            ConfigBS.CONFIG_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    public final BluetoothGattCharacteristic dfuCharacteristic = new BluetoothGattCharacteristic(
            ConfigBS.DFU_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    public final BluetoothGattDescriptor dfuDescriptor = new BluetoothGattDescriptor(
            ConfigBS.DFU_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE);
    /** The SDK's latest connection to this beacon */
    public BluetoothGatt gatt;

    /** id: the 12 hex digits of the BlueStone id, also its MAC address */
    public BlueStoneBeacon(String id) {
        this.id = id;
        device = ShadowBluetoothDevice.newInstance(id.replaceAll("(..)(?!$)", "$1:").toUpperCase());
        BluetoothGattService configService = new BluetoothGattService(ConfigBS.CONFIG_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        configService.addCharacteristic(configCharacteristic);
        BluetoothGattService dfuService = new BluetoothGattService(ConfigBS.DFU_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dfuCharacteristic.addDescriptor(dfuDescriptor);
        dfuService.addCharacteristic(dfuCharacteristic);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(configService);
            shadowOf(newGatt).addDiscoverableService(dfuService);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
        });
    }

    /** Flags, then manufacturer data of id 0xFFFF: id, firmware, batteries, rtc1, rtc2, motion, connectable, config */
    public byte[] advert() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 1, 6, 0x15, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        for (int i = 0; i < 12; i += 2)
            out.write(Integer.parseInt(id.substring(i, i + 2), 16));
        for (int field : new int[] {firmware, battInit, battCur, rtc1, rtc2, motion, connectable})
            out.write(field);
        out.writeBytes(config.getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    /** Hands the advert, heard at rssi, to each active scan whose filters it passes */
    public void advertise(int rssi) {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advert()), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans()))
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch((ScanFilter f) -> f.matches(result)))
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
}

/*
 * Holds a version string, a magic number and two UUIDs; PenDeviceBridge.connect passes the version
 * and magic to the pen device.
 */
package feature;

import java.util.UUID;

public abstract class DeviceConstants {
    public static String version = "2.18";
    public static short magic = 4609;
    public static final UUID serviceUuid = UUID.fromString("000019F1-0000-1000-8000-00805F9B34FB");
    public static final UUID characteristicUuid = UUID.fromString("4f99f138-9d53-5bfa-9e50-b147491afe68");
}

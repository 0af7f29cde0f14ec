package app.advertisement;

/**
 * Reads the Bluetooth name a pen advertises. BluetoothScanner lists each pen under it and passes
 * it to the pen SDK, which finds the pen by that name.
 */
public class AdvertisementParser {

    /**
     * The complete local name (AD type 0x09), else the shortened one (0x08), else "". A scan record
     * is a run of [length, type, data] structures; a zero length ends it.
     */
    public static String parse(byte[] scanRecord) {
        String name = "";
        int i = 0;
        while (scanRecord != null && i < scanRecord.length && scanRecord[i] > 0 && i + scanRecord[i] < scanRecord.length) {
            int length = scanRecord[i];
            int type = scanRecord[i + 1] & 0xFF;
            if (type == 0x09 || (type == 0x08 && name.isEmpty())) {
                name = new String(scanRecord, i + 2, length - 1, java.nio.charset.StandardCharsets.UTF_8);
            }
            i += length + 1;
        }
        return name;
    }
}

package app.advertisement;

import java.nio.charset.StandardCharsets;

/**
 * Reads a BLE scan record (AD structures: length, type, data) into the pen's tag: the
 * manufacturer-specific data in hex, or else the local name, or "" when the record has neither.
 */
public class AdvertisementParser {

    public static String parse(byte[] scanRecord) {
        String name = "";
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            int type = scanRecord[i + 1] & 0xFF;
            int end = Math.min(i + 1 + length, scanRecord.length);
            if (type == 0xFF) {
                StringBuilder hex = new StringBuilder();
                for (int j = i + 2; j < end; j++) {
                    hex.append(String.format("%02X", scanRecord[j]));
                }
                return hex.toString();
            }
            if (type == 0x08 || type == 0x09) {
                name = new String(scanRecord, i + 2, end - i - 2, StandardCharsets.UTF_8);
            }
            i = end;
        }
        return name;
    }
}

package com.rallavio.lib.streaming.ble;

import java.util.UUID;

/**
 * The pen's streaming GATT service: the pen notifies its frames on the read characteristic and
 * takes the host's frames on the write characteristic.
 */
public class PGGattAttributes {

	public static final String PG_STREAMING_SERVICE_UUID = "6e4c0001-5047-4d4f-4445-4d2d50454e00";
	public static final String PG_STREAMING_SERVICE_READ_UUID = "6e4c0002-5047-4d4f-4445-4d2d50454e00";
	public static final String PG_STREAMING_SERVICE_WRITE_UUID = "6e4c0003-5047-4d4f-4445-4d2d50454e00";

	public static UUID String2UUID(String uuid) {
		return UUID.fromString(uuid);
	}
}

/*
 * Reasons a pen connection can fail, each with a readable label from toString. CAUSE_MAX has no
 * case of its own, so it falls to the default and prints "INVALID_REASON_CODE". The labels are
 * display text only; code should compare the constants, not the strings.
 */
package app.pen;

public enum ConnectFailReason
{
	REASON_NONE, REASON_TIMEOUT, REASON_POWER_OFF, REASON_DEVICE_BUSY, REASON_CANCELLED, REASON_INVALID_EXCHANGE, REASON_SOCKET_ERROR, REASON_SERVICE_DISCOVERY_FAILED, REASON_REFUSED, REASON_UNKNOWN, REASON_BONDING, REASON_BONDING_FAILED, REASON_BONDED, REASON_DEVICE_IS_NOT_PAIRED, REASON_SOCKET_OPENING, REASON_INVALID_ADDRESS, REASON_INVALID_PARAMETER, CAUSE_MAX;

	@Override
	public final String toString()
	{
		switch(this)
		{
			case REASON_NONE:
				return "NONE";
			case REASON_TIMEOUT:
				return "Timeout";
			case REASON_POWER_OFF:
				return "Power off";
			case REASON_DEVICE_BUSY:
				return "Devcie Busy (ACL Used)";
			case REASON_CANCELLED:
				return "Operation Cancelled";
			case REASON_INVALID_EXCHANGE:
				return "Invalid exchang";
			case REASON_SOCKET_ERROR:
				return "Socket Error";
			case REASON_SERVICE_DISCOVERY_FAILED:
				return "Service discovery failed";
			case REASON_REFUSED:
				return "Connection refused";
			case REASON_UNKNOWN:
				return "unknown";
			case REASON_BONDING:
				return "Bonding";
			case REASON_BONDING_FAILED:
				return "Bonding failed";
			case REASON_BONDED:
				return "Bonded";
			case REASON_DEVICE_IS_NOT_PAIRED:
				return "Device is  not paired";
			case REASON_SOCKET_OPENING:
				return "Socket opening";
			case REASON_INVALID_ADDRESS:
				return "Invalid BT Address";
			case REASON_INVALID_PARAMETER:
				return "Invalid Parameter";
			default:
				return "INVALID_REASON_CODE";
		}
	}
}

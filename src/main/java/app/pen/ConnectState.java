/*
 * Connection lifecycle states that PenSession holds and the Bluetooth receivers test and set.
 * STATE_MAX has no case and prints "INVALID STATE", as any unlisted value would.
 */
package app.pen;

public enum ConnectState
{
	STATE_NONE, STATE_SCANNING, STATE_BONDING, STATE_LISTENING, STATE_CONNECTING, STATE_CONNECTED, STATE_CONNECT_FAILED, STATE_DISCONNECTING, STATE_DISCONNECTED, STATE_MAX;

	@Override
	public final String toString()
	{
		switch(this)
		{
			case STATE_NONE:
				return "NONE";
			case STATE_SCANNING:
				return "SCANNING";
			case STATE_BONDING:
				return "BONDING";
			case STATE_LISTENING:
				return "LISTENING";
			case STATE_CONNECTING:
				return "CONNECTING";
			case STATE_CONNECTED:
				return "CONNECTED";
			case STATE_CONNECT_FAILED:
				return "CONNECT FAILED";
			case STATE_DISCONNECTING:
				return "DISCONNECTING";
			case STATE_DISCONNECTED:
				return "DISCONNECTED";
			default:
				return "INVALID STATE";
		}
	}
}

/*
 * Callback that receives a connection state together with a ConnectFailReason.
 */
package app.pen;

public abstract interface PenConnectListener
{
	public abstract void onConnectState(ConnectState state, ConnectFailReason reason);
}

/*
 * Callback that receives a pen status as a short value.
 */
package app.pen;

public abstract interface PenStatusListener
{
	public abstract void onPenStatus(short status);
}

/*
 * Callbacks for pen discovery and stroke data: pen found, pen down and up, coordinates with page
 * address and pressure, and no-coordinate events. Each event carries a sequence byte and returns
 * an int.
 */
package app.pen;

public interface PenListener
{
	public int onPenFound(long time, short vendorId, short productId, String serial, String name, int mode);

	public int onNoCoord(short reason, byte seq);

	public int onPendown(byte seq);

	public int onPenup(byte seq);

	public int getState();

	public int onCoord(long time, long pageAddress, short x, short y, byte pressure, byte seq, boolean flag);
}

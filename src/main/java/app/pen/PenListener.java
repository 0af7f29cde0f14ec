package app.pen;

/**
 * Callbacks for pen discovery, pen down and up, and coordinate reports, each returning an int.
 */
public interface PenListener
{
	public int onPenFound(long penSessionId, short penState, short penErrorCode, String penMacAddress, String penName, int mPenAngle);

	public int onNoCoord(short reason, byte mPenAngle);

	public int onPendown(byte penSessionId);

	public int onPenup(byte penSessionId);

	public int getState();

	public int onCoord(long xUm, long yUm, short normalizedPressure, short mPenAngle, byte switchSet, byte event, boolean proximity);
}

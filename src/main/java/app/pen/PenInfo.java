/*
 * Data holder for one pen: address, names, firmware, model, PIN, vendor and product ids, and a
 * status byte. The constructor fills placeholder text so the string fields start non-null. penName
 * starts as "UNKNOWN_PEN", and both ids start at 0.
 */
package app.pen;

public class PenInfo
{
	public static enum PenModel
	{
		ADP_601, ADP_611, ADP_612, TDN_101, PGD_601, UNKNOWN_PEN;
	}

	public byte status;
	public String macAddress;
	public String deviceName;
	public String firmwareVersion;
	public PenModel penModel;
	public String pinCode;
	public String penName;
	public short vendorId;
	public short productId;

	public PenInfo()
	{
		status = (byte)0;
		penModel = PenModel.UNKNOWN_PEN;
		penName = this.penModel.toString();
		macAddress = "00:00:00:00:00:00";
		firmwareVersion = "No Information";
		deviceName = "No Information";
		pinCode = "0000";
	}
}

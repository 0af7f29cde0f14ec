/*
 * Extends PenInfo with accessors, a bulk copy and a partial update, plus a connection state.
 * currentState is static, so every instance shares it. Constructing any PenSession resets that
 * shared state to STATE_NONE.
 */
package app.pen;

import com.rallavio.lib.log.LOG;

public abstract class PenSession
	extends PenInfo
{
	/**
	 * One value for the whole process, not per pen, read by getState and written by setState and
	 * the constructor.
	 */
	public static ConnectState currentState;

	public PenSession()
	{
		LOG.d("PenInfo", "CONNECT:setPenState() from PenInfo() - STATE_NONE");
		currentState = ConnectState.STATE_NONE;
	}

	public String getMacAddress()
	{
		return this.macAddress;
	}

	public String getDeviceName()
	{
		return this.deviceName;
	}

	public String getPenName()
	{
		return this.penName;
	}

	public ConnectState getState()
	{
		return currentState;
	}

	/**
	 * Copies the descriptive fields but not status, and leaves the state untouched.
	 */
	public void copyFrom(PenInfo info)
	{
		macAddress = info.macAddress;
		firmwareVersion = info.firmwareVersion;
		deviceName = info.deviceName;
		penModel = info.penModel;
		pinCode = info.pinCode;
		penName = info.penName;
		vendorId = info.vendorId;
		productId = info.productId;
	}

	/**
	 * A null string or model, or a zero id, keeps the existing value, so callers pass null or 0 to
	 * skip a field; status is always overwritten. Example: update(null, "1.2", 0, 0, null, null,
	 * null, null, s) changes only firmwareVersion and status.
	 */
	public void update(String macAddress, String firmwareVersion, short venderId, short productId, String deviceName, String pinCode, String penName, PenModel penModel, byte status)
	{
		if(macAddress != null)
		{
			this.macAddress = macAddress;
		}
		if(firmwareVersion != null)
		{
			this.firmwareVersion = firmwareVersion;
		}
		if(deviceName != null)
		{
			this.deviceName = deviceName;
		}
		if(pinCode != null)
		{
			this.pinCode = pinCode;
		}
		if(penName != null)
		{
			this.penName = penName;
		}
		if(penModel != null)
		{
			this.penModel = penModel;
		}
		if(venderId != 0)
		{
			this.vendorId = venderId;
		}
		if(productId != 0)
		{
			this.productId = productId;
		}
		this.status = status;
	}

	/**
	 * Writes the shared static state, which every instance then sees.
	 */
	public void setState(ConnectState state)
	{
		LOG.d("PGPen", "CONNECT:setPenState() - " + state.toString());
		currentState = state;
	}
}

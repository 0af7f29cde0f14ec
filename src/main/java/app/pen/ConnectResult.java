/*
 * Outcomes of a connect request, telling whether it was accepted or why it was refused. toString
 * gives a display sentence, and every constant has its own case.
 */
package app.pen;

public enum ConnectResult
{
	CMD_OK, CMD_FAILED_PEN_IS_NOT_READY, CMD_FAILED_PEN_IS_NOW_CONNECTING, CMD_FAILED_PEN_IS_ALREADY_CONNECTED, CMD_FAILED_INVALID_PARAMETERS;

	@Override
	public final String toString()
	{
		switch(this)
		{
			case CMD_OK:
				return "Command OK";
			case CMD_FAILED_PEN_IS_NOT_READY:
				return "command failed. pen is off";
			case CMD_FAILED_PEN_IS_NOW_CONNECTING:
				return "command failed. pen is now connecting";
			case CMD_FAILED_PEN_IS_ALREADY_CONNECTED:
				return "command failed. pen is already connected";
			case CMD_FAILED_INVALID_PARAMETERS:
				return "command failed. invalid parameters";
			default:
				return "UNKNOWN_ERROR";
		}
	}
}

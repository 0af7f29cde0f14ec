/*
 * Result codes for pen commands; toString gives a display name for each, and INVLAID_PARAMETER
 * prints as "INVALID_PARAMETER".
 */
package app.pen;

public enum CommandResult
{
	CMD_OK, PEN_IS_NOT_READY, CMD_NOT_SUPPORTED, INVLAID_PARAMETER;

	@Override
	public final String toString()
	{
		switch(this)
		{
			case CMD_OK:
				return "CMD_OK";
			case PEN_IS_NOT_READY:
				return "PEN_IS_NOT_READY";
			case CMD_NOT_SUPPORTED:
				return "CMD_NOT_SUPPORTED";
			case INVLAID_PARAMETER:
				return "INVALID_PARAMETER";
			default:
				return "INVALID_ERROR_CODE";
		}
	}
}

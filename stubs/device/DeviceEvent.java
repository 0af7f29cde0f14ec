package device;

/**
 * Stand-in for the pen receiver SDK's event (outside code), the obj of the messages PageRenderer
 * sends: the pen key of an input message, the count of a page message.
 */
public class DeviceEvent {
    public int keyCode;
    public int count;
}

package stroke.filter;

/**
 * One pen point as the stroke filters judge it: position, the PenAction code, time, and the raw
 * sensor values. The filters change action in place when they relabel a point.
 */
public class StrokePoint {
    public float x;
    public float y;
    public int toolType;
    public int action;
    public long timeMillis;
    public float velocityX;
    public float velocityY;
    public int rawX;
    public int rawY;
    public float width;
    public float height;
    public float pressure;
    public float tilt;
    public float orientation;

    public StrokePoint(float x, float y, int toolType, int action, long timeMillis,
                       float velocityX, float velocityY, int rawX, int rawY,
                       float width, float height, float pressure, float tilt, float orientation) {
        this.x = x;
        this.y = y;
        this.toolType = toolType;
        this.action = action;
        this.timeMillis = timeMillis;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.rawX = rawX;
        this.rawY = rawY;
        this.width = width;
        this.height = height;
        this.pressure = pressure;
        this.tilt = tilt;
        this.orientation = orientation;
    }
}

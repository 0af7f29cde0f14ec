package stroke.model;

/**
 * The action of one pen point, carried as an int code on the points themselves (StrokePoint.action,
 * PenSample.getAction). The codes follow MotionEvent: down 0, up 1, move 2; START is the extra
 * first point some pens send after a down.
 */
public enum PenAction {
    PEN_ACTION_DOWN(0),
    PEN_ACTION_UP(1),
    PEN_ACTION_MOVE(2),
    PEN_ACTION_START(3);

    private final int code;

    PenAction(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }

    public static boolean isDown(int action) {
        return action == PEN_ACTION_DOWN.code;
    }

    public static boolean isUp(int action) {
        return action == PEN_ACTION_UP.code;
    }

    public static boolean isMove(int action) {
        return action == PEN_ACTION_MOVE.code;
    }

    public static boolean isStart(int action) {
        return action == PEN_ACTION_START.code;
    }
}

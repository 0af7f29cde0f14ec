package pendata;

/**
 * Stand-in for the pen SDK's dot (outside code): a stroke.model.PenAction code, the position in
 * the pen's paper units, and the note and page the pen reads from the paper.
 */
public class PenSample {
    public int noteId;
    public int pageNumber;
    private final int action;
    private final float x;
    private final float y;

    public PenSample(int action, float x, float y, int noteId, int pageNumber) {
        this.action = action;
        this.x = x;
        this.y = y;
        this.noteId = noteId;
        this.pageNumber = pageNumber;
    }

    public int getAction() {
        return action;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}

package transport;

import callback.DataCallback;
import callback.ErrorCallback;

/**
 * Stand-in for the pen SDK's third observer target (outside code). No mode selects it, so it has
 * no pen and reports nothing; it only takes the observers PenFactory hands all three.
 */
public class PenManager {
    private static PenManager instance;

    public static synchronized PenManager getInstance() {
        if (instance == null) instance = new PenManager();
        return instance;
    }

    public void addPen(DataCallback observer) {
    }

    public void removeListener(ErrorCallback observer) {
    }
}

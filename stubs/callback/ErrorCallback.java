package callback;

import pendata.PenSample;

/**
 * Stand-in for the pen SDK's dot callback (outside code; PageActivity2 passes it as its dot
 * callback). The SDK calls it on the main thread with the pen's name and each dot the pen writes.
 */
public interface ErrorCallback {
    void onDot(String source, PenSample sample);
}

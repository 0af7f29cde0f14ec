package callback;

import pensdk.ResponseMessage;

/**
 * Stand-in for the pen SDK's status callback (outside code). The SDK calls it on the main thread
 * with the pen's name and a status: 2 connected, 3 invalid PIN, 4 failed or disconnected,
 * 5 unlocked, 81 PIN requested.
 */
public interface DataCallback {
    void onResponse(String cmd, ResponseMessage msg);
}

package pensdk;

import org.json.JSONObject;

/**
 * Stand-in for the pen SDK's status message (outside code): the status code that DataCallback
 * lists, and a JSON body (retry_count and reset_count with a PIN request).
 */
public class ResponseMessage {
    public int statusCode;
    private final JSONObject body;

    public ResponseMessage(int statusCode, JSONObject body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public JSONObject getBody() {
        return body;
    }
}

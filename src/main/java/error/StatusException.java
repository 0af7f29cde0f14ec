package error;

import com.google.android.gms.common.api.Status;

public abstract class StatusException extends Exception {
    protected final Status status;

    public StatusException(Status status) {
        // A null message gives empty text after the colon.
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.status = status;
    }
}

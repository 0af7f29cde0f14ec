package error;

import com.google.android.gms.common.api.Status;

public abstract class StatusException extends Exception {
    protected final Status status;

    public StatusException(Status status) {
        // A null c() gives empty text after the colon.
        super(status.b() + ": " + (status.c() != null ? status.c() : ""));
        this.status = status;
    }
}

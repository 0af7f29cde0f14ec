/*
 * A throwable that pairs a PDF error type with a LocalizedMessage whose toString text becomes the
 * standard message. It extends Throwable, not Exception, so catch (Exception) blocks do not catch
 * it.
 */
package pdf;

import text.LocalizedMessage;

public class PdfException extends Throwable {
    public enum PdfErrorType {
        NEED_PASSWARD,
        UNKOWN_ENCRYPTION,
        DMG_OR_INVALID_FORMAT,
        DENIED_OR_INVALID_PATH,
        UNKNOWN_ERROR,
    }

    private final LocalizedMessage message;
    private final PdfErrorType errorType;

    public PdfException(PdfErrorType pdfErrorType, LocalizedMessage localizedMessage) {
        super(localizedMessage.toString());
        message = localizedMessage;
        errorType = pdfErrorType;
    }
}

package errors;

/**
 * The checked camera failure that CameraFactory's callers handle.
 */
public class CameraException extends Exception {
    public CameraException(Throwable cause) {
        // The cause is kept, and the message is the cause's toString.
        super(cause);
    }
}

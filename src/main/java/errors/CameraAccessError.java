package errors;

/**
 * Unchecked: the camera could not be accessed.
 */
public class CameraAccessError extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public CameraAccessError(String message) {
        super(message);
    }
}

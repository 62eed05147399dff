package encoder;

/**
 * Audio encoder that an AudioCapture can feed; only its type is used so far.
 */
public class AudioEncoder {
}

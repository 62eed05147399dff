package sink;

import app.audio.AudioCallback;

/**
 * Receiver of an AudioCapture's frames.
 */
public interface AudioSink extends AudioCallback {
}

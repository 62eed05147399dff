package media;

/**
 * One block of captured audio: length bytes of data, starting at offset.
 */
public class AudioFrame {
    public final byte[] data;
    public final int offset;
    public final int length;

    public AudioFrame(byte[] data, int offset, int length) {
        // The array is kept, not copied; bytes outside offset..offset+length are not part of the
        // frame.
        this.data = data;
        this.offset = offset;
        this.length = length;
    }
}

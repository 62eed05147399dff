package app.audio;

import encoder.AudioEncoder;

import util.RingBuffer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;

import app.dispatch.TaskRunnable;

import java.nio.ByteBuffer;

import sink.AudioSink;

public class AudioCapture {
    public final AudioCallback callback;
    public AudioRecord audioRecord;
    public HandlerThread handlerThread;
    public int minBufferSize = 0;
    public ByteBuffer buffer = ByteBuffer.allocateDirect(minBufferSize);
    public boolean isRecording = false;
    public boolean isPaused = false;
    public int sampleRate = 32000;
    public int channelMask = AudioFormat.CHANNEL_IN_STEREO;
    public final RingBuffer ringBuffer = new RingBuffer(25);
    public AudioEncoder encoder;

    /**
     * Stores only the callback. Every other field keeps its declared initial value, such as
     * sampleRate 32000.
     */
    public AudioCapture(AudioSink callback) {
        this.callback = callback;
    }

    /**
     * Records 16-bit PCM from the microphone into a heap buffer of the minimum size, so that the
     * read loop (TaskRunnable kind 22, on handlerThread) can hand out its backing array.
     */
    public void start() {
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        buffer = ByteBuffer.allocate(minBufferSize);
        audioRecord.startRecording();
        isRecording = true;
        handlerThread = new HandlerThread("AudioCapture");
        handlerThread.start();
        new Handler(handlerThread.getLooper()).post(new TaskRunnable(22, this));
    }

    /** Ends the read loop, waits for it and releases the recorder. */
    public void stop() throws InterruptedException {
        isRecording = false;
        handlerThread.quitSafely();
        handlerThread.join();
        audioRecord.stop();
        audioRecord.release();
    }
}

package app.rtmp;

import util.EventSink;

/**
 * The RTMP publisher's event side: ErrorNotifier reports through eventSink, which may be null.
 */
public final class RtmpPublisher {
    public EventSink eventSink;

    /**
     * The sink is kept as given and is not checked for null.
     */
    public RtmpPublisher(EventSink eventSink) {
        this.eventSink = eventSink;
    }
}

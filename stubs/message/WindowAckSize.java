package message;

import header.PacketHeader;
import packet.RtmpPacket;
import rtmp.ChunkStreamInfo;

import java.nio.ByteBuffer;

/** Stand-in for an RTMP client library's Window Acknowledgement Size message. */
public class WindowAckSize extends RtmpPacket {
	public final int windowSize;

	public WindowAckSize(PacketHeader header, byte[] body) {
		super(header, body);
		windowSize = ByteBuffer.wrap(body).getInt();
	}

	/** A message to send on the given chunk stream. */
	public WindowAckSize(int windowSize, ChunkStreamInfo stream) {
		super(new PacketHeader(stream.chunkStreamId, 0, MessageType.WINDOW_ACKNOWLEDGEMENT_SIZE, 0),
				ByteBuffer.allocate(4).putInt(windowSize).array());
		this.windowSize = windowSize;
	}
}

package message;

import header.PacketHeader;
import packet.RtmpPacket;
import rtmp.ChunkStreamInfo;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Stand-in for an RTMP client library's User Control message: an event type and its first 4 data bytes. */
public class UserControlMessage extends RtmpPacket {
	public enum EventType {
		STREAM_BEGIN(0),
		STREAM_EOF(1),
		STREAM_DRY(2),
		SET_BUFFER_LENGTH(3),
		STREAM_IS_RECORDED(4),
		PING_REQUEST(6),
		PING_RESPONSE(7);

		public final int id;

		EventType(int id) {
			this.id = id;
		}
	}

	public final EventType eventType;
	/** The message stream id, or the timestamp of a ping. */
	public final int data;

	public UserControlMessage(PacketHeader header, byte[] body) throws IOException {
		super(header, body);
		ByteBuffer in = ByteBuffer.wrap(body);
		int id = in.getShort();
		EventType type = null;
		for (EventType t : EventType.values()) {
			if (t.id == id) {
				type = t;
			}
		}
		if (type == null) {
			throw new IOException("Unknown user control event type: " + id);
		}
		eventType = type;
		// A SetBufferLength event also carries a 4-byte buffer length after the stream id, which
		// is not read.
		data = in.getInt();
	}

	/** The pong reply to a ping request, sent on the given chunk stream with the ping's timestamp. */
	public UserControlMessage(UserControlMessage request, ChunkStreamInfo stream) {
		super(new PacketHeader(stream.chunkStreamId, 0, MessageType.USER_CONTROL_MESSAGE, 0),
				ByteBuffer.allocate(6).putShort((short) EventType.PING_RESPONSE.id).putInt(request.data).array());
		eventType = EventType.PING_RESPONSE;
		data = request.data;
	}
}

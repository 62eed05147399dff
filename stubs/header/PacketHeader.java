package header;

import message.MessageType;

/** Stand-in for an RTMP client library's message header: chunk stream, timestamp, type and message stream. */
public class PacketHeader {
	public final int chunkStreamId;
	public final int timestamp;
	public final MessageType messageType;
	public final int messageStreamId;

	public PacketHeader(int chunkStreamId, int timestamp, MessageType messageType, int messageStreamId) {
		this.chunkStreamId = chunkStreamId;
		this.timestamp = timestamp;
		this.messageType = messageType;
		this.messageStreamId = messageStreamId;
	}
}

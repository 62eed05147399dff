package message;

import header.PacketHeader;
import packet.RtmpPacket;

import java.nio.ByteBuffer;

/** Stand-in for an RTMP client library's Abort message: names the chunk stream whose partial message is dropped. */
public class AbortMessage extends RtmpPacket {
	public final int chunkStreamId;

	public AbortMessage(PacketHeader header, byte[] body) {
		super(header, body);
		chunkStreamId = ByteBuffer.wrap(body).getInt();
	}
}

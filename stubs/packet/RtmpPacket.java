package packet;

import header.PacketHeader;

/**
 * Stand-in for an RTMP client library's packet: a message header and the message body. Packets of
 * the types this client does not decode are read as plain RtmpPackets.
 */
public class RtmpPacket {
	public final PacketHeader header;
	/** The body as read, or as built for sending. */
	public final byte[] body;

	public RtmpPacket(PacketHeader header, byte[] body) {
		this.header = header;
		this.body = body;
	}
}

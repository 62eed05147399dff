package rtmp;

import chunk.ChunkStreamTable;
import header.PacketHeader;
import message.AbortMessage;
import message.CommandMessage;
import message.MessageType;
import message.UserControlMessage;
import message.WindowAckSize;
import packet.RtmpPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Stand-in for an RTMP client library's packet reader: reads one chunk per call and assembles the
 * messages per chunk stream. The chunk size starts at 128 and follows Set Chunk Size messages.
 */
public class PacketReader {
	private final ChunkStreamTable chunkStreams;
	private int chunkSize = 128;

	public PacketReader(ChunkStreamTable chunkStreams) {
		this.chunkStreams = chunkStreams;
	}

	/**
	 * Reads one chunk. Returns the message it completes, or null if the message needs more chunks.
	 * Throws EOFException at the end of the stream.
	 */
	public RtmpPacket readPacket(InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		int basic = in.readUnsignedByte();
		int format = basic >> 6;
		int chunkStreamId = basic & 0x3f;
		if (chunkStreamId == 0) {
			chunkStreamId = 64 + in.readUnsignedByte();
		} else if (chunkStreamId == 1) {
			chunkStreamId = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
		}
		ChunkStreamInfo stream = chunkStreams.getChunkStream(chunkStreamId);
		if (format < 3) {
			int time = readUInt24(in);
			if (format < 2) {
				stream.messageLength = readUInt24(in);
				stream.messageTypeId = in.readUnsignedByte();
			}
			if (format == 0) {
				// The message stream id is little endian.
				stream.messageStreamId = Integer.reverseBytes(in.readInt());
			}
			stream.extendedTimestamp = time == 0xffffff;
			if (stream.extendedTimestamp) {
				time = in.readInt();
			}
			if (format == 0) {
				stream.timestamp = time;
				stream.timestampDelta = 0;
			} else {
				stream.timestampDelta = time;
				stream.timestamp += time;
			}
		} else {
			if (stream.extendedTimestamp) {
				in.readInt();
			}
			if (stream.buffer.size() == 0) {
				stream.timestamp += stream.timestampDelta;
			}
		}

		byte[] data = new byte[Math.min(chunkSize, stream.messageLength - stream.buffer.size())];
		in.readFully(data);
		stream.buffer.write(data);
		if (stream.buffer.size() < stream.messageLength) {
			return null;
		}
		byte[] body = stream.buffer.toByteArray();
		stream.buffer.reset();

		MessageType type = MessageType.fromId(stream.messageTypeId);
		if (type == null) {
			throw new IOException("Unknown message type: " + stream.messageTypeId);
		}
		PacketHeader header = new PacketHeader(chunkStreamId, stream.timestamp, type, stream.messageStreamId);
		try {
			switch (type) {
				case SET_CHUNK_SIZE:
					chunkSize = ByteBuffer.wrap(body).getInt() & 0x7fffffff;
					return new RtmpPacket(header, body);
				// The Abort case only wraps the message in this stub; nothing here clears the
				// partly assembled message of the chunk stream it names, which RTMP says the
				// receiver discards on an Abort message.
				case ABORT:
					return new AbortMessage(header, body);
				case USER_CONTROL_MESSAGE:
					return new UserControlMessage(header, body);
				case WINDOW_ACKNOWLEDGEMENT_SIZE:
					return new WindowAckSize(header, body);
				case COMMAND_AMF0:
					return new CommandMessage(header, body);
				default:
					return new RtmpPacket(header, body);
			}
		} catch (BufferUnderflowException e) {
			throw new IOException("Truncated " + type + " message");
		}
	}

	private static int readUInt24(DataInputStream in) throws IOException {
		return in.readUnsignedByte() << 16 | in.readUnsignedShort();
	}
}

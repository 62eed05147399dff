package rtmp;

import app.dispatch.TaskRunnable;
import chunk.ChunkStreamTable;
import message.CommandMessage;
import packet.RtmpPacket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Map;

/**
 * Stand-in for an RTMP client library's connection on a connected socket (handshake done). Its
 * receive loop, TaskRunnable's default kind, runs on a thread of its own from construction.
 */
public class RtmpSession {
	public final Socket socket;
	public final SessionListener listener;
	public final InputStream input;
	public final ChunkStreamTable chunkStreams = new ChunkStreamTable();
	public final PacketReader packetReader = new PacketReader(chunkStreams);
	final Thread rxThread;

	public RtmpSession(Socket socket, SessionListener listener) throws IOException {
		this.socket = socket;
		this.listener = listener;
		input = new BufferedInputStream(socket.getInputStream());
		rxThread = new Thread(new TaskRunnable(-1, this), "RtmpConnection");
		rxThread.start();
	}

	/** Writes the packet as a type 0 chunk and type 3 continuations of 128 bytes. */
	public synchronized void send(RtmpPacket packet) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int timestamp = packet.header.timestamp;
		boolean extended = timestamp >= 0xffffff;
		int length = packet.body.length;
		for (int offset = 0; offset == 0 || offset < length; offset += 128) {
			writeBasicHeader(out, offset == 0 ? 0 : 3, packet.header.chunkStreamId);
			if (offset == 0) {
				writeInt(out, extended ? 0xffffff : timestamp, 3);
				writeInt(out, length, 3);
				out.write(packet.header.messageType.id);
				writeInt(out, Integer.reverseBytes(packet.header.messageStreamId), 4);
			}
			if (extended) {
				writeInt(out, timestamp, 4);
			}
			out.write(packet.body, offset, Math.min(128, length - offset));
		}
		socket.getOutputStream().write(out.toByteArray());
		socket.getOutputStream().flush();
	}

	/** Reports an "_error" reply to the listener, with the description of its info object. */
	public void handleCommand(CommandMessage cmd) {
		// Only "_error" replies reach the listener in this stub; every other command, such as
		// "_result" or "onStatus", is ignored, whereas an RTMP client acts on those replies to
		// complete connect and stream set-up.
		if ("_error".equals(cmd.name)) {
			Object info = cmd.arguments.isEmpty() ? null : cmd.arguments.get(cmd.arguments.size() - 1);
			Object description = info instanceof Map ? ((Map<?, ?>) info).get("description") : info;
			listener.onError("Error reply to transaction " + (long) cmd.transactionId + ": " + description);
		}
	}

	private static void writeBasicHeader(ByteArrayOutputStream out, int format, int chunkStreamId) {
		if (chunkStreamId < 64) {
			out.write(format << 6 | chunkStreamId);
		} else if (chunkStreamId < 320) {
			out.write(format << 6);
			out.write(chunkStreamId - 64);
		} else {
			out.write(format << 6 | 1);
			out.write(chunkStreamId - 64);
			out.write((chunkStreamId - 64) >> 8);
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
		for (int shift = 8 * (bytes - 1); shift >= 0; shift -= 8) {
			out.write(value >> shift);
		}
	}
}

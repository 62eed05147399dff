package message;

import header.PacketHeader;
import packet.RtmpPacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an RTMP client library's AMF0 command message: the command name, the transaction id
 * and the remaining values (numbers, booleans, strings, objects as maps, null).
 */
public class CommandMessage extends RtmpPacket {
	public final String name;
	public final double transactionId;
	public final List<Object> arguments = new ArrayList<>();

	public CommandMessage(PacketHeader header, byte[] body) throws IOException {
		super(header, body);
		ByteBuffer in = ByteBuffer.wrap(body);
		Object value = readValue(in);
		if (!(value instanceof String)) {
			throw new IOException("Command name is not a string: " + value);
		}
		name = (String) value;
		value = readValue(in);
		if (!(value instanceof Double)) {
			throw new IOException("Transaction id is not a number: " + value);
		}
		transactionId = (Double) value;
		while (in.hasRemaining()) {
			arguments.add(readValue(in));
		}
	}

	private static Object readValue(ByteBuffer in) throws IOException {
		int marker = in.get();
		switch (marker) {
			case 0:
				return in.getDouble();
			case 1:
				return in.get() != 0;
			case 2:
				return readString(in);
			case 3: {
				Map<String, Object> object = new HashMap<>();
				for (String key = readString(in); !key.isEmpty(); key = readString(in)) {
					object.put(key, readValue(in));
				}
				if (in.get() != 9) {
					throw new IOException("AMF0 object without end marker");
				}
				return object;
			}
			case 5:
				return null;
			// AMF0 also defines undefined (6), ECMA arrays (8) and strict arrays (10); they throw
			// here.
			default:
				throw new IOException("Unsupported AMF0 type marker: " + marker);
		}
	}

	private static String readString(ByteBuffer in) {
		byte[] bytes = new byte[in.getShort() & 0xffff];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}

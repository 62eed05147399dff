package rtmp;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for an RTMP client library's chunk stream state: the last header values, which headers
 * of types 1 to 3 leave out, and the partly assembled message.
 */
public class ChunkStreamInfo {
	public final int chunkStreamId;
	public int timestamp;
	public int timestampDelta;
	public int messageLength;
	public int messageTypeId;
	public int messageStreamId;
	public boolean extendedTimestamp;
	public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public ChunkStreamInfo(int chunkStreamId) {
		this.chunkStreamId = chunkStreamId;
	}
}

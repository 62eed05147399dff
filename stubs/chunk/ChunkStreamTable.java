package chunk;

import rtmp.ChunkStreamInfo;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for an RTMP client library's table of chunk streams, created on first use. */
public class ChunkStreamTable {
	private final Map<Integer, ChunkStreamInfo> streams = new HashMap<>();

	public ChunkStreamInfo getChunkStream(int chunkStreamId) {
		return streams.computeIfAbsent(chunkStreamId, ChunkStreamInfo::new);
	}
}

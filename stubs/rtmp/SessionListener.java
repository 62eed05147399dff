package rtmp;

/** Stand-in for an RTMP client library's session listener. */
public interface SessionListener {
	void onError(String message);
}

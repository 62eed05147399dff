package message;

/**
 * Stand-in for an RTMP client library's message types, each with its type id. In id order, except
 * that the AMF0 shared object message comes after the AMF0 command.
 */
public enum MessageType {
	SET_CHUNK_SIZE(1),
	ABORT(2),
	ACKNOWLEDGEMENT(3),
	USER_CONTROL_MESSAGE(4),
	WINDOW_ACKNOWLEDGEMENT_SIZE(5),
	SET_PEER_BANDWIDTH(6),
	AUDIO(8),
	VIDEO(9),
	DATA_AMF3(15),
	SHARED_OBJECT_AMF3(16),
	COMMAND_AMF3(17),
	DATA_AMF0(18),
	COMMAND_AMF0(20),
	SHARED_OBJECT_AMF0(19),
	AGGREGATE(22);

	public final int id;

	MessageType(int id) {
		this.id = id;
	}

	/** The type with this id, or null for an unknown id. */
	public static MessageType fromId(int id) {
		for (MessageType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return null;
	}
}

// Stand-in for the SmartFoxServer 2X client API's SFSEvent: the event types this project uses.
package sfs2x.client.core;

import java.util.Map;

public class SFSEvent extends BaseEvent {
	public static final String CONNECTION = "connection";
	public static final String LOGIN = "login";
	public static final String ROOM_JOIN = "roomJoin";
	public static final String EXTENSION_RESPONSE = "extensionResponse";
	public static final String PUBLIC_MESSAGE = "publicMessage";

	public SFSEvent(String type, Map<String, Object> arguments) {
		super(type, arguments);
	}
}

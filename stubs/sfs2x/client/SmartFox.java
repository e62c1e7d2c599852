// Stand-in for the SmartFoxServer 2X client API's SmartFox, with the server's side behind it, in
// process and with no network. It hands its listeners each event dispatched to it (the host's part,
// Start or a test, plays the game server's extension that way), and does for a request what a
// server must for the client to go on. Every request sent is kept in `sent` for the host to read.
package sfs2x.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.managers.IBuddyManager;
import sfs2x.client.requests.IRequest;
import sfs2x.client.requests.LeaveRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.PublicMessageRequest;

public class SmartFox {
	public final List<IRequest> sent = Collections.synchronizedList(new ArrayList<IRequest>());
	private final Map<String, List<IEventListener>> listeners = new HashMap<String, List<IEventListener>>();
	private final Map<Integer, Room> joinedRooms = Collections.synchronizedMap(new LinkedHashMap<Integer, Room>());
	private final List<Buddy> buddies = new ArrayList<Buddy>();
	private int nextUserId = 1;
	private User mySelf;

	public void addEventListener(String type, IEventListener listener) {
		if (!listeners.containsKey(type)) listeners.put(type, new ArrayList<IEventListener>());
		listeners.get(type).add(listener);
	}

	/** Hands the event to its listeners; a ROOM_JOIN first makes its room a joined one. */
	public void dispatchEvent(BaseEvent event) {
		if (event.getType().equals(SFSEvent.ROOM_JOIN)) {
			Room room = (Room) event.getArguments().get("room");
			joinedRooms.put(room.getId(), room);
		}
		List<IEventListener> list = listeners.get(event.getType());
		if (list == null) return;
		for (IEventListener listener : new ArrayList<IEventListener>(list)) {
			listener.dispatch(event);
		}
	}

	public void connect(String host, int port) {
		dispatchEvent(SFSEvent.CONNECTION, "success", true);
	}

	public void send(IRequest request) {
		sent.add(request);
		if (request instanceof LoginRequest) {
			LoginRequest login = (LoginRequest) request;
			int id = nextUserId++;
			mySelf = new User(login.userName.isEmpty() ? "Guest#" + id : login.userName);
			dispatchEvent(SFSEvent.LOGIN, "user", mySelf, "zone", login.zoneName);
		} else if (request instanceof LeaveRoomRequest) {
			joinedRooms.remove(((LeaveRoomRequest) request).room.getId());
		} else if (request instanceof PublicMessageRequest) {
			PublicMessageRequest message = (PublicMessageRequest) request;
			dispatchEvent(SFSEvent.PUBLIC_MESSAGE, "sender", mySelf, "message", message.message, "room", message.room);
		}
	}

	/** Dispatches an event of this type with these arguments, given as key, value, key, value... */
	public void dispatchEvent(String type, Object... keysAndValues) {
		Map<String, Object> args = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			args.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		dispatchEvent(new SFSEvent(type, args));
	}

	public User getMySelf() { return mySelf; }
	public Room getRoomById(int id) { return joinedRooms.get(id); }
	public List<Room> getJoinedRooms() { return new ArrayList<Room>(joinedRooms.values()); }

	public IBuddyManager getBuddyManager() {
		return new IBuddyManager() {
			public List<Buddy> getBuddyList() { return buddies; }
		};
	}
}

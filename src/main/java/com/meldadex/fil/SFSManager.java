/*
 * Wraps the SmartFox client for the activity. The constructor registers this object for five event
 * types, and connect opens the connection. Every event is replayed on the UI thread through
 * handle. A successful connection sends a guest login. A login stores the user name and starts the
 * fetch of my user data. Joining a game room builds a new GameController and shows the game
 * fragment. Extension responses and public messages go to the controller only while one exists.
 */
package com.meldadex.fil;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import java.util.Map;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.requests.LoginRequest;

/**
 * Owns the SmartFox client: connects, logs in as a guest and hands the server's events to the
 * activity on the UI thread.
 */
public class SFSManager implements IEventListener {
	static final String HOST = "localhost";
	static final int PORT = 9933;
	static final String ZONE = "fil";

	SmartFox sfsClient;
	String myname;
	private TawleActivity tawleClassRef;

	public SFSManager(TawleActivity tawleRef) {
		tawleClassRef = tawleRef;
		sfsClient = new SmartFox();
		sfsClient.addEventListener(SFSEvent.CONNECTION, this);
		sfsClient.addEventListener(SFSEvent.LOGIN, this);
		sfsClient.addEventListener(SFSEvent.ROOM_JOIN, this);
		sfsClient.addEventListener(SFSEvent.EXTENSION_RESPONSE, this);
		sfsClient.addEventListener(SFSEvent.PUBLIC_MESSAGE, this);
	}

	protected void connect() {
		sfsClient.connect(HOST, PORT);
	}

	@Override
	public void dispatch(final BaseEvent event) {
		// Posting to the UI thread lets handle update views and the controller, whatever thread
		// dispatch is called on.
		tawleClassRef.runOnUiThread(new Runnable() {
			public void run() {
				handle(event.getType(), event.getArguments());
			}
		});
	}

	private void handle(String type, Map<String, Object> args) {
		if (type.equals(SFSEvent.CONNECTION)) {
			// Boolean.TRUE.equals treats a missing or null success value as a failure.
			if (Boolean.TRUE.equals(args.get("success"))) {
				// An empty user name asks the server for a guest login.
				sfsClient.send(new LoginRequest("", "", ZONE));
			} else {
				tawleClassRef.generalAlert(tawleClassRef.getResources().getString(R.string.error), tawleClassRef.getResources().getString(R.string.commerror));
			}
		} else if (type.equals(SFSEvent.LOGIN)) {
			myname = ((User) args.get("user")).getName();
			tawleClassRef.startMyUserDataFetch();
		} else if (type.equals(SFSEvent.ROOM_JOIN)) {
			Room room = (Room) args.get("room");
			if (room.isGame()) {
				joinedGame(room);
			}
		} else if (type.equals(SFSEvent.EXTENSION_RESPONSE)) {
			if (tawleClassRef.gameController != null) {
				tawleClassRef.gameController.processCommand((String) args.get("cmd"), (ISFSObject) args.get("params"));
			}
		} else if (type.equals(SFSEvent.PUBLIC_MESSAGE)) {
			if (tawleClassRef.gameController != null) {
				String message = (String) args.get("message");
				// A message counts as mine when the sender's name equals myname. myname is set
				// only on login, so before that every message goes to heChat.
				if (((User) args.get("sender")).getName().equals(myname)) {
					tawleClassRef.gameController.iChat(message);
				} else {
					tawleClassRef.gameController.heChat(message);
				}
			}
		}
	}

	private void joinedGame(Room room) {
		String p1 = null;
		String p2 = null;
		// Only player ids 1 and 2 fill a seat; other users are skipped. A seat that no user holds
		// stays null when passed to setPlayers.
		for (User u : room.getPlayerList()) {
			if (u.getPlayerId(room) == 1) {
				p1 = u.getName();
			} else if (u.getPlayerId(room) == 2) {
				p2 = u.getName();
			}
		}
		tawleClassRef.gameRoomId = room.getId();
		// Each game room joined replaces any earlier controller. My own player id in this room, 1
		// or 2, tells the controller which seat is mine.
		tawleClassRef.gameController = new GameController(tawleClassRef, sfsClient.getMySelf().getPlayerId(room));
		tawleClassRef.gameController.setPlayers(p1, p2);
		// The controller sends us back to the lobby, with no room, when it cannot read the room.
		if (tawleClassRef.gameRoomId != -1) {
			tawleClassRef.showFragment(new Fragment_Game());
		}
	}
}

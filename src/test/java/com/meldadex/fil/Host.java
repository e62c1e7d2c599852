package com.meldadex.fil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.smartfoxserver.v2.entities.data.ISFSObject;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sfs2x.client.SmartFox;
import sfs2x.client.core.SFSEvent;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.variables.SFSRoomVariable;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.IRequest;
import webservice.WebService;

/**
 * The host's part for the tests: the web-service stand-in on a free port, TawleActivity started as
 * the launcher starts it, and the game server's events dispatched through the SmartFox stand-in.
 */
abstract class Host {
	HttpServer server;
	ActivityController<TawleActivity> controller;
	TawleActivity activity;
	SmartFox sfs;

	@Before
	public void startProgram() throws Exception {
		server = WebService.start(0);
		TawleActivity.httpdomain = "localhost:" + server.getAddress().getPort();
		controller = Robolectric.buildActivity(TawleActivity.class).setup();
		activity = controller.get();
		sfs = activity.sfsManager.sfsClient;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.myData != null;
			}
		});
	}

	@After
	public void stopProgram() {
		ImageLoader.getInstance().destroy();
		server.stop(0);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("waited 10 s in vain", condition.call());
	}

	/** The server joins me to game room 7 as player myPid against "amber", for a stake of 1500. */
	Room joinGame(int myPid) {
		Room room = new Room(7, true);
		User me = sfs.getMySelf();
		User him = new User("amber");
		me.setPlayerId(myPid, room);
		him.setPlayerId(3 - myPid, room);
		room.addUser(me);
		room.addUser(him);
		room.setVariable(new SFSRoomVariable("pt", 1500));
		event(SFSEvent.ROOM_JOIN, "room", room);
		return room;
	}

	/** The game's extension answers with a command. */
	void command(String cmd, ISFSObject params) {
		event(SFSEvent.EXTENSION_RESPONSE, "cmd", cmd, "params", params);
	}

	void event(String type, Object... keysAndValues) {
		sfs.dispatchEvent(type, keysAndValues);
		idle();
	}

	/** The requests of this type sent so far. */
	<T extends IRequest> List<T> sent(Class<T> type) {
		List<T> found = new ArrayList<T>();
		synchronized (sfs.sent) {
			for (IRequest r : sfs.sent) {
				if (type.isInstance(r)) found.add(type.cast(r));
			}
		}
		return found;
	}

	/** The extension requests sent so far with this command. */
	List<ExtensionRequest> sent(String cmd) {
		List<ExtensionRequest> found = new ArrayList<ExtensionRequest>();
		for (ExtensionRequest r : sent(ExtensionRequest.class)) {
			if (r.cmd.equals(cmd)) found.add(r);
		}
		return found;
	}
}

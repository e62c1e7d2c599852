// Stand-in for the SmartFoxServer 2X client API's Room: its users and room variables.
package sfs2x.client.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sfs2x.client.entities.variables.SFSRoomVariable;

public class Room {
	private final int id;
	private final boolean game;
	private final List<User> users = new ArrayList<User>();
	private final Map<String, SFSRoomVariable> variables = new HashMap<String, SFSRoomVariable>();

	public Room(int id, boolean game) {
		this.id = id;
		this.game = game;
	}

	public int getId() { return id; }
	public boolean isGame() { return game; }
	public void addUser(User user) { users.add(user); }

	public List<User> getPlayerList() {
		List<User> players = new ArrayList<User>();
		for (User u : users) {
			if (u.getPlayerId(this) > 0) players.add(u);
		}
		return players;
	}

	public SFSRoomVariable getVariable(String name) { return variables.get(name); }
	public void setVariable(SFSRoomVariable variable) { variables.put(variable.getName(), variable); }
}

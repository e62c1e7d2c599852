// Stand-in for the SmartFoxServer 2X client API's User: a name and a player id in each room.
package sfs2x.client.entities;

import java.util.HashMap;
import java.util.Map;

public class User {
	private final String name;
	private final Map<Integer, Integer> playerIds = new HashMap<Integer, Integer>();

	public User(String name) {
		this.name = name;
	}

	public String getName() { return name; }

	/** 0 where the user is no player of the room. */
	public int getPlayerId(Room room) {
		Integer playerId = playerIds.get(room.getId());
		return playerId == null ? 0 : playerId;
	}

	public void setPlayerId(int playerId, Room room) { playerIds.put(room.getId(), playerId); }
}

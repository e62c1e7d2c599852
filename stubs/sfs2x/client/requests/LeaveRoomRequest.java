// Stand-in for the SmartFoxServer 2X client API's LeaveRoomRequest.
package sfs2x.client.requests;

import sfs2x.client.entities.Room;

public class LeaveRoomRequest implements IRequest {
	public final Room room;

	public LeaveRoomRequest(Room room) {
		this.room = room;
	}
}

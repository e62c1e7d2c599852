// Stand-in for the SmartFoxServer 2X client API's PublicMessageRequest.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import sfs2x.client.entities.Room;

public class PublicMessageRequest implements IRequest {
	public final String message;
	public final ISFSObject params;
	public final Room room;

	public PublicMessageRequest(String message, ISFSObject params, Room room) {
		this.message = message;
		this.params = params;
		this.room = room;
	}
}

// Stand-in for the SmartFoxServer 2X client API's ExtensionRequest: a command for the game's extension.
package sfs2x.client.requests;

import com.smartfoxserver.v2.entities.data.ISFSObject;

import sfs2x.client.entities.Room;

public class ExtensionRequest implements IRequest {
	public final String cmd;
	public final ISFSObject params;
	public final Room room;

	public ExtensionRequest(String cmd, ISFSObject params, Room room) {
		this.cmd = cmd;
		this.params = params;
		this.room = room;
	}
}

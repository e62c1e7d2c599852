// Stand-in for the SmartFoxServer 2X client API's IBuddyManager.
package sfs2x.client.entities.managers;

import java.util.List;

import sfs2x.client.entities.Buddy;

public interface IBuddyManager {
	List<Buddy> getBuddyList();
}

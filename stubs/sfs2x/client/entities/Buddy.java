// Stand-in for the SmartFoxServer 2X client API's Buddy.
package sfs2x.client.entities;

public interface Buddy {
	String getName();
}

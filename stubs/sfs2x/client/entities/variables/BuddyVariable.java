// Stand-in for the SmartFoxServer 2X client API's BuddyVariable.
package sfs2x.client.entities.variables;

public interface BuddyVariable {
	String getName();
	Object getValue();
}

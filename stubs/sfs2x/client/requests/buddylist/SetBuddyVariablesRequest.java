// Stand-in for the SmartFoxServer 2X client API's SetBuddyVariablesRequest.
package sfs2x.client.requests.buddylist;

import java.util.List;

import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.requests.IRequest;

public class SetBuddyVariablesRequest implements IRequest {
	public final List<BuddyVariable> variables;

	public SetBuddyVariablesRequest(List<BuddyVariable> variables) {
		this.variables = variables;
	}
}

// Stand-in for the SmartFoxServer 2X client API's SFSRoomVariable.
package sfs2x.client.entities.variables;

public class SFSRoomVariable {
	private final String name;
	private final Object value;

	public SFSRoomVariable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() { return name; }
	public Integer getIntValue() { return (Integer) value; }
}

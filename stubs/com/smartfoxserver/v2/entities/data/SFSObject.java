// Stand-in for the SmartFoxServer 2X API's SFSObject: a typed map. A getter of the wrong type
// throws ClassCastException; a missing key gives null.
package com.smartfoxserver.v2.entities.data;

import java.util.HashMap;
import java.util.Map;

public class SFSObject implements ISFSObject {
	private final Map<String, Object> values = new HashMap<String, Object>();

	public Boolean getBool(String key) { return (Boolean) values.get(key); }
	public Byte getByte(String key) { return (Byte) values.get(key); }
	public Short getShort(String key) { return (Short) values.get(key); }
	public Integer getInt(String key) { return (Integer) values.get(key); }
	public Long getLong(String key) { return (Long) values.get(key); }
	public String getUtfString(String key) { return (String) values.get(key); }
	public byte[] getByteArray(String key) { return (byte[]) values.get(key); }

	public void putBool(String key, boolean value) { values.put(key, value); }
	public void putByte(String key, byte value) { values.put(key, value); }
	public void putShort(String key, short value) { values.put(key, value); }
	public void putInt(String key, int value) { values.put(key, value); }
	public void putLong(String key, long value) { values.put(key, value); }
	public void putUtfString(String key, String value) { values.put(key, value); }
	public void putByteArray(String key, byte[] value) { values.put(key, value); }
}

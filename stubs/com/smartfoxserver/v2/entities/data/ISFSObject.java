// Stand-in for the SmartFoxServer 2X API's ISFSObject: the members this project calls.
package com.smartfoxserver.v2.entities.data;

public interface ISFSObject {
	Boolean getBool(String key);
	Byte getByte(String key);
	Short getShort(String key);
	Integer getInt(String key);
	Long getLong(String key);
	String getUtfString(String key);
	byte[] getByteArray(String key);

	void putBool(String key, boolean value);
	void putByte(String key, byte value);
	void putShort(String key, short value);
	void putInt(String key, int value);
	void putLong(String key, long value);
	void putUtfString(String key, String value);
	void putByteArray(String key, byte[] value);
}

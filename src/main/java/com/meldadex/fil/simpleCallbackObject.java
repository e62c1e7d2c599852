/*
 * Callback for one result, carrying optional data fixed at construction.
 */
package com.meldadex.fil;

public abstract class simpleCallbackObject {
	protected Object data;

	public simpleCallbackObject(Object data) {
		this.data = data;
	}

	public abstract void callback(Object result);
}

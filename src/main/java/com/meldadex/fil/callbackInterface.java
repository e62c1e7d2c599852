/*
 * Receives the choice made in a two-button prompt: yes or no.
 */
package com.meldadex.fil;

public interface callbackInterface {
	void yesCallback();
	void noCallback();
}

/*
 * Pairs two integer coordinates, x and y, in one mutable value.
 */
package com.meldadex.fil;

public class XY {
	int x;
	int y;

	public XY(int x, int y) {
		this.x = x;
		this.y = y;
	}
}

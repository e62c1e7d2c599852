/*
 * Carries a player and an index, plus from and to coordinates.
 */
package com.meldadex.fil;

public class Move {
	int player;
	int index;
	int fromx;
	int fromy;
	int tox;
	int toy;

	public Move(int player, int index) {
		this.player = player;
		this.index = index;
	}
}

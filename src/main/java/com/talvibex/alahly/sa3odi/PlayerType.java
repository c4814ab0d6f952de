package com.talvibex.alahly.sa3odi;

/**
 * How the player runs: streaming from the playlist's addresses, the only type this app uses.
 */
public enum PlayerType {
	/**
	 * getPlayerType returns this for every context.
	 */
	STREAM
}

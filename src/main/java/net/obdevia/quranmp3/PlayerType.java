/*
 * Names the two ways a remote episode can be played.
 */
package net.obdevia.quranmp3;

/**
 * How a remote episode is played: streamed, or downloaded into the cache first. The preference
 * DEFAULT_PLAY_MODE holds one of these names.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}

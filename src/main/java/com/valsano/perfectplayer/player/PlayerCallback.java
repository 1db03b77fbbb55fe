package com.valsano.perfectplayer.player;

/**
 * The interface's listener for the playback engines. Events: 0 stopped, 1 opening, 2 prepared and
 * started, 3 playing, 4 paused, 5 end of stream, 6 buffering, 7 buffered percent (Integer),
 * 8 seeking, 9 subtitle text (String, null clears), 11 error, 12 reconnect (the Channel to queue).
 */
public interface PlayerCallback {
	/**
	 * The type of data depends on event, as listed above. Cast it only for the events that name a
	 * type.
	 */
	void onEvent(int event, Object data);
}

package com.valsano.perfectplayer.player.logging;

/**
 * The listener ExoPlayerEngine hands to its media sources; the engine never creates one, so it
 * always passes null and nothing is logged.
 */
public class EventLogger {
}

/*
 * Playback state: run advances frames, stop rewinds, pause holds.
 */
package com.b.a.animation;

enum PlayState {
	run,
	stop,
	pause
}

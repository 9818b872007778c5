/*
 * Ways advanceFrame steps through frames: stop at end, wrap, bounce.
 */
package com.b.a.animation;

enum PlayMode {
	once,
	loop,
	round
}

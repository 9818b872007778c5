package com.game.engine.core;

/**
 * Plain data holder. visible and flipped start false; position and layer start at zero.
 */
public class SpriteInfo {
	public String name;
	public int x = 0;
	public int y = 0;
	public int layer = 0;
	public boolean visible = false;
	public boolean flipped = false;
}

package com.game.engine.core;

/**
 * Index entry of one stored resource: its bytes lie at offset, length long, in the resource file,
 * and its record starts at entryPosition in the map file. encrypted and present start false; the
 * numbers start at zero.
 */
public class SpriteInfo {
	public String name;
	public int offset = 0;
	public int length = 0;
	public int entryPosition = 0;
	public boolean encrypted = false;
	public boolean present = false;
}

/*
 * Keeps top-level sprite nodes in a list ordered by ascending zIndex and drives them through each
 * frame. Update runs from the last item to the first, and draw runs from the first to the last, so
 * lower zIndex draws earlier. Insertion, reordering and removal all keep that order, and destroy
 * also reaches nodes held by a layout container parent.
 */
package com.game.engine.core;

import com.b.a.animation.LayoutContainer;
import com.b.a.animation.Sprite;
import com.b.a.animation.SpriteNode;

import java.util.ArrayList;
import java.util.List;

/**
 *	显示列表
 */
public class DisplayList {
	private List<SpriteNode> items;
	private boolean active;

	public DisplayList() {
		items = new ArrayList<SpriteNode>();
		active = true;
	}

	public boolean getActive() {
		return active;
	}

	public void lateUpdateAll() {
		// Walking from the end lets an update remove its own node without shifting any node still
		// to be visited.
		for(int i=items.size()-1;i>=0;i--) {
			SpriteNode curObj = items.get(i);
			curObj.update();
		}
	}
	
	public void drawAll() {
		for(int i=0;i<items.size();i++) {
			SpriteNode curObj = items.get(i);
			curObj.draw();
		}
	}

	public void releaseAll() {
		for(int i=0;i<items.size();i++) {
			SpriteNode curObj = items.get(i);
			curObj.release();
		}
		items.clear();
	}

	public void add(SpriteNode obj) {
		boolean needAdd = true;
		for(int i=0;i<this.items.size();i++) {
			SpriteNode curObj = this.items.get(i);
			// Strict greater-than places a new node after existing ones of equal zIndex: with
			// [1,3,5], adding 3 inserts at index 2, giving [1,3,3,5].
			if(curObj.zIndex > obj.zIndex) {
				this.items.add(i, obj);
				needAdd = false;
				break;
			}
		}
		
		if(needAdd) {
			this.items.add(obj);
		}
	}

	public void moveTo(SpriteNode obj, int index) {
		obj.zIndex = index;
		remove(obj);
		add(obj);
	}

	public void remove(SpriteNode obj) {
		int n = items.indexOf(obj);
		if(n > -1) {
			items.remove(n);
		}
	}

	public void destroy(SpriteNode obj) {
		if(obj==null) {
			return;
		}
		
		obj.release();
		
		int n = items.indexOf(obj);
		if(n > -1) {
			this.remove(obj);
		}
		else {
			Sprite parent = obj.parent;
			if(parent instanceof LayoutContainer) {
				((LayoutContainer) parent).removeChild(obj);
			}
		}
	}
	
	public int size() {
		return items.size();
	}

	public List<SpriteNode> getItems() {
		return items;
	}
	
	public void invalidateAll() {
		for(int i=0;i<items.size();i++) {
			SpriteNode curObj = items.get(i);
			if(curObj !=null) {
				curObj.invalidate();
			}
		}
	}
}

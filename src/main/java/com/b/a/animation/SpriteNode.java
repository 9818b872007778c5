/*
 * A scene-graph node that holds position, size, scale, rotation and opacity, runs tweens on them,
 * and hit-tests and dispatches touches. Each call to update first lets a queued action sequence
 * start its next step, then advances the move, scale, rotate and fade tweens in turn. Each tween
 * runs on wall-clock time or on a frame countdown, depending on Engine.timedTweens. Changes climb
 * the parent chain through invalidate and propagateChange. Once every tween is idle and a callback
 * is pending, update queues the node on Engine.actionCallbackNodes, and fireActionCallback later
 * runs that callback once.
 */
package com.b.a.animation;

import android.graphics.Point;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.game.engine.core.Action;
import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.b.a.touch.TouchListenerRegistry;
import com.b.a.touch.TouchType;
import com.b.a.geometry.GlGeometry;

import java.util.List;

public class SpriteNode {
	// sprite properties
	protected int width;
	protected int height;
	protected int x;
	protected int y;
	
	protected float opacity;
	
	protected float scaleX;
	protected float scaleY;
	
	protected int rotation;
	
	/**
	 * A negative value means no custom center: hitTest then rotates about the middle of the scaled
	 * box.
	 */
	protected float rotationCenterX;
	protected float rotationCenterY;
	
	/**
	 * Fractions of the scaled size that hitTest subtracts from the position, so 0.5 shifts the box
	 * left by half its scaled width.
	 */
	protected float pivotX;
	protected float pivotY;
	
	public int zIndex;          // default 0
	private boolean visible;   // default true
	private boolean focused;		// default false
	private boolean touchable;	// default true
	private boolean inputEnabled;//default true
	
	public int tag = -1;
	public Sprite parent = null;
	
	/**
	 * Set by invalidate and never cleared here.
	 */
	protected boolean needsRedraw = false;
	// move animation data
	private long moveStartTime;
	private int moveDuration;
	/**
	 * The drawn position while a move runs, kept as float so frame-path steps below one pixel add
	 * up before x and y are truncated.
	 */
	private float moveCurX, moveCurY;
	/**
	 * The timed path keeps the start position here; the frame path keeps the distance added each
	 * frame.
	 */
	private float moveStepX, moveStepY;
	
	private int moveTargetX;
	private int moveTargetY;
	
	// scale animation
	private long scaleStartTime; //timer
	private int scaleDuration;
	private float scaleStartX;
	private float scaleStartY;
	private float scaleTargetX;
	private float scaleTargetY;
	
	// rotate animation
	private long rotateStartTime;
	private int rotateDuration;
	private float angleStart;
	private float angleCurrent;
	private float angleTarget;
	private boolean looping;
	
	// opacity animation
	private long opacityStartTime;
	private int opacityDuration;
	private float opacityStart;
	private float opacityTarget;
	
	// action sequence animation
	private Action[] actions;
	private int actionIndex;
	private JsonCallback actionCallback;
	
	private TouchListenerRegistry touchListeners;
	
	/**
	 * The reset calls leave every duration at zero, so isAnimating is false until an action starts
	 * a tween.
	 */
	public SpriteNode() {
		clearTouchListeners();
		initDefaults();
		
		resetActions();
		actionCallback = null;
		
		resetMove();
		resetScale();
		resetRotate();
		resetOpacity();
		
		this.pivotX = this.pivotY = 0;
		
		this.touchable = true;
		this.inputEnabled = true;
	}
	
	private void initDefaults() {
		this.height = 0;
		this.width = 0;
		
		this.x = 0;
		this.y = 0;
		
		this.opacity = 1;
		
		this.scaleX = 1;
		this.scaleY = 1;
		
		this.rotation = 0;
		
		this.rotationCenterX = -1;
		this.rotationCenterY = -1;
		
		this.zIndex = 0;
		
		this.setVisible(true);
	}

	// ----------------------------move--------------------
	private void resetMove() {
		this.moveStartTime = 0;
		this.moveDuration = 0;
		this.moveTargetX = 0;
		this.moveTargetY = 0;
		
		this.moveCurX = 0;
		this.moveCurY = 0;
		this.moveStepX = 0;
		this.moveStepY = 0;
	}
	
	/**
	 * A duration below 1 jumps straight to the target. Otherwise only the target and start are
	 * stored, and the first updateMove picks the timing.
	 */
	private void moveTo(int newX, int newY, int duration) {
		this.resetMove();
		if (duration < 1) {
			this.setPosition(newX, newY);
		} else {
			this.moveDuration = duration;
			this.moveTargetX = newX;
			this.moveTargetY = newY;
			this.moveStepX = this.moveCurX = this.x;
			this.moveStepY = this.moveCurY = this.y;
		}
	}
	
	private void updateMove() {
		if (moveDuration <= 0) return;
		
		// The two paths read the start-time and step fields differently, so a running move relies
		// on timedTweens not changing until it ends.
		if (Engine.timedTweens) {
			updateMoveTimed();
		} else {
			updateMoveFrames();
		}
	}
	
	private void updateMoveTimed() {
		if (moveDuration <= 0) return;
		
		if (moveStartTime == 0) {
			moveStartTime = System.currentTimeMillis();
		}
		
		// Linear interpolation from the start held in moveStepX: moving from 0 to 90 over 500 ms,
		// 250 ms in gives 0 + 90 * 250 / 500 = 45.
		int timeOff = (int) (System.currentTimeMillis() - moveStartTime);
		if (timeOff >= moveDuration) {
			// The target is written directly rather than through setPosition, and the invalidate
			// after the branch covers it.
			x = moveTargetX;
			y = moveTargetY;
			resetMove();
		} else {
			moveCurX = moveStepX + (moveTargetX - moveStepX) * timeOff * 1.0f / moveDuration;
			moveCurY = moveStepY + (moveTargetY - moveStepY) * timeOff * 1.0f / moveDuration;
			x = (int) moveCurX;
			y = (int) moveCurY;
		}
		this.invalidate();
	}
	
	private void updateMoveFrames() {
		if (moveDuration <= 0) return;
		if (moveStartTime == 0) {
			// The frame count is frameRate times duration divided by 1000: at 60 and 500 ms that
			// is 30 frames. From x 0 to 90 the step is then 3 per frame.
			moveStartTime = Engine.frameRate * moveDuration / 1000; // 时间转换成帧
			int orgX = x;
			int orgY = y;
			moveStepX = (moveTargetX - orgX) * 1.0f / moveStartTime;
			moveStepY = (moveTargetY - orgY) * 1.0f / moveStartTime;
			moveCurX = orgX;
			moveCurY = orgY;
		}
		
		// Counts down before the check, so the frame that reaches zero snaps to the target: in the
		// 30-frame example, 29 calls step to 87 and the 30th snaps to 90.
		moveStartTime--;
		if (0 >= moveStartTime) {
			x = moveTargetX;
			y = moveTargetY;
			resetMove();
		} else {
			moveCurX += moveStepX;
			moveCurY += moveStepY;
			
			x = (int) this.moveCurX;
			y = (int) this.moveCurY;
		}
		invalidate();
	}
	
	//---------------------------------------------- scale --------------------------------------------------------------
	private void resetScale() {
		scaleStartTime = 0;
		scaleDuration = 0;
		scaleStartX = 1;
		scaleStartY = 1;
		scaleTargetX = 1;
		scaleTargetY = 1;
	}
	
	private void scaleTo(float newX, float newY, int duration) {
		resetScale();
		// A duration of 1 or less applies the scale at once, unlike moveTo, which animates a
		// duration of 1.
		if (duration <= 1) {
			this.setScale(newX, newY);
		} else {
			scaleDuration = duration;
			scaleTargetX = newX;
			scaleTargetY = newY;
			scaleStartX = this.scaleX;
			scaleStartY = this.scaleY;
		}
	}
	
	private void updateScale() {
		if (scaleDuration <= 0) return;
		
		if (Engine.timedTweens) {
			updateScaleTimed();
		} else {
			updateScaleFrames();
		}
	}
	
	private void updateScaleTimed() {
		if (scaleDuration<=0) return;
		
		if (scaleStartTime == 0) {
			scaleStartTime = System.currentTimeMillis();
		}
		
		int timeOff = (int) (System.currentTimeMillis() - scaleStartTime);
		if (timeOff >= scaleDuration) {
			scaleX = scaleTargetX;
			scaleY = scaleTargetY;
			resetScale();
		} else {
			scaleX = scaleStartX + (scaleTargetX - scaleStartX) * timeOff / scaleDuration;
			scaleY = scaleStartY + (scaleTargetY - scaleStartY) * timeOff / scaleDuration;
		}
		invalidate();
	}
	
	private void updateScaleFrames() {
		if (scaleDuration<=0) return;
		if (scaleStartTime == 0) {
			// From here on scaleStartX and scaleStartY hold the per-frame scale change, not the
			// start scale.
			scaleStartTime = Engine.frameRate * scaleDuration / 1000;
			scaleStartX = (scaleTargetX - scaleX)/scaleStartTime;
			scaleStartY = (scaleTargetY - scaleY)/scaleStartTime;
		}
		scaleStartTime--;
		if (0 >= scaleStartTime) {
			scaleX = scaleTargetX;
			scaleY = scaleTargetY;
			resetScale();
		} else {
			scaleX += scaleStartX;
			scaleY += scaleStartY;
		}
		invalidate();
	}
	
	// ------------------------------- rotate -----------------------------------------------
	private void resetRotate() {
		this.rotateStartTime = 0;
		this.rotateDuration = 0;
		this.angleStart = 0;
		this.angleTarget = 0;
		this.looping = false;
	}
	
	/**
	 * Unlike moveTo, a timed rotation also stores the rotation center straight away, and loop
	 * makes the turn restart when it ends instead of stopping.
	 */
	private void rotateTo(int endAngle, int duration, float centX, float centY, boolean loop) {
		resetRotate();
		
		if(duration <= 1) {
			this.setRotation(endAngle, centX, centY);
		}else {
			this.rotateDuration = duration;
			this.angleTarget = endAngle;
			this.angleStart = this.rotation;
			this.rotationCenterX = centX;
			this.rotationCenterY = centY;
			this.looping = loop;
		}
	}
	private void updateRotate() {
		if(this.rotateDuration <= 0) return;
		
		if (Engine.timedTweens) {
			updateRotateTimed();
		} else {
			updateRotateFrames();
		}
	}
	
	private void updateRotateTimed() {
		if (this.rotateDuration <= 0) return;
		
		if (this.rotateStartTime == 0) {
			this.rotateStartTime = System.currentTimeMillis();
		}
		
		int timeOff = (int) (System.currentTimeMillis() - this.rotateStartTime);
		if (timeOff >= this.rotateDuration) {
			// A looping turn jumps back to angleStart and restarts the clock, so it repeats the
			// same sweep until something resets the rotation.
			if (looping) {
				this.rotation = (int) this.angleStart;
				this.rotateStartTime = System.currentTimeMillis();
			} else {
				this.rotation = (int) this.angleTarget;
				this.resetRotate();
			}
		} else {
			this.rotation = (int)(this.angleStart + (this.angleTarget - this.angleStart) * timeOff / this.rotateDuration);
		}
		this.invalidate();
	}
	
	private void updateRotateFrames() {
		if (this.rotateDuration <= 0) return;
		if (this.rotateStartTime == 0) {
			this.rotateStartTime = Engine.frameRate * this.rotateDuration / 1000;
			// In the frame path angleStart is reused as the per-frame angle step, and angleCurrent
			// keeps the fractional angle that rotation truncates.
			this.angleStart = (this.angleTarget - this.rotation) / this.rotateStartTime;
			this.angleCurrent = this.rotation;
		}
		this.rotateStartTime--;
		if (0 >= this.rotateStartTime) {
			if (this.looping) {
				// A looping turn only refills the frame count here, so angleCurrent keeps growing
				// by the same step and the node keeps turning.
				this.rotateStartTime = Engine.frameRate * this.rotateDuration / 1000;
			} else {
				this.rotation = (int) this.angleTarget;
				this.resetRotate();
			}
		} else {
			this.angleCurrent += this.angleStart;
			this.rotation = (int) this.angleCurrent;
		}
		this.invalidate();
	}
	
	private void resetOpacity() {
		this.opacityStartTime = 0;
		this.opacityDuration = 0;
		this.opacityStart = 0;
		this.opacityTarget = 0;
	}
	
	/**
	 * Like scaleTo, durations of 1 or less apply at once.
	 */
	private void fadeTo(float opacity, int duration) {
		resetOpacity();
		if (duration <= 1) {
			this.setOpacity(opacity);
		} else {
			this.opacityDuration = duration;
			this.opacityStart = this.opacity;
			this.opacityTarget = opacity;
		}
	}
	
	private void updateOpacity() {
		if (this.opacityDuration <= 0) return;
		
		if (Engine.timedTweens) {
			updateOpacityTimed();
		} else {
			updateOpacityFrames();
		}
		
	}
	
	private void updateOpacityTimed() {
		if (this.opacityDuration <= 0) return;
		if (this.opacityStartTime == 0) {
			this.opacityStartTime = System.currentTimeMillis();
		}
		int timeOff = (int)(System.currentTimeMillis() - this.opacityStartTime);
		if (timeOff >= this.opacityDuration) {
			this.opacity = this.opacityTarget;
			this.resetOpacity();
		} else {
			this.opacity = this.opacityStart + (this.opacityTarget - this.opacityStart) * timeOff / this.opacityDuration;
		}
		// Opacity steps call propagateChange instead of invalidate, so needsRedraw is not set for
		// them.
		this.propagateChange();
	}
	
	private void updateOpacityFrames() {
		if(this.opacityDuration <= 0) return;
		
		if (this.opacityStartTime == 0) {
			this.opacityStartTime = Engine.frameRate * this.opacityDuration / 1000;
			// From here on opacityStart holds the per-frame change in opacity.
			this.opacityStart = (this.opacityTarget - this.opacity) / this.opacityStartTime;
		}
		this.opacityStartTime--;
		if (0 >= this.opacityStartTime) {
			this.opacity = this.opacityTarget;
			this.resetOpacity();
		} else {
			this.opacity += this.opacityStart;
		}
		this.propagateChange();
	}
	
	private void resetActions() {
		this.actionIndex = -1;
		this.actions = null;
	}
	
	/**
	 * Starts the next step only when no tween is running, so each step waits for the previous one
	 * to finish. Every step gets the stored actionCallback, and the sequence is cleared once its
	 * last step has started.
	 */
	private void updateActions() {
		if (this.actions == null || this.actionIndex < 0) return;
		if (this.actions.length <= this.actionIndex) {
			resetActions();
			return;
		}
		if(!isAnimating()) {
			this.runAction(this.actions[this.actionIndex], this.actionCallback);
			this.actionIndex++;
			if(this.actionIndex >= this.actions.length) this.resetActions();
		}
	}
	
	public boolean isAnimating() {
		return this.moveDuration > 0 || this.scaleDuration > 0 || this.rotateDuration > 0 || this.opacityDuration > 0;
	}
	
	/**
	 * The field is cleared before the call, so a callback that starts a new action with its own
	 * callback keeps that new callback.
	 */
	public void fireActionCallback() {
		if(!isAnimating() && this.actionCallback != null) {
			JsonCallback temp = this.actionCallback;
			this.actionCallback = null;
			temp.onComplete(null);
		}
	}
	
	public void resetAnimations() {
		// A queued sequence stops too, so no later step starts on its own.
		this.resetActions();
		this.resetMove();
		this.resetScale();
		this.resetRotate();
		this.resetOpacity();
	}
	
	public void update() {
		// Actions run first, so a step started here is advanced by the tween updates in the same
		// call.
		this.updateActions();
		this.updateMove();
		this.updateScale();
		this.updateRotate();
		this.updateOpacity();
		// The node is queued only once all tweens are idle, no sequence step is left to start and
		// a callback is still pending.
		if(!isAnimating() && this.actions == null && this.actionCallback != null) {
			Engine.actionCallbackNodes.add(this);
		}
	}
	
	public void draw() {
		
	}
	
	/**
	 * propagateChange runs while parent is still set, so the container hears of the change before
	 * the node is removed from it.
	 */
	public void release() {
		this.actions = null;
		this.actionCallback = null;
		
		this.clearTouchListeners();
		
		this.propagateChange();
		if (this.parent instanceof LayoutContainer) {
			((LayoutContainer) this.parent).removeChild(this);
			this.parent = null;
		}
	}
	
	/**
	 * The callback is stored before the type is checked, so an unknown type or a null sub-action
	 * list still replaces the pending callback. Types 0 to 3 start one tween and stop any tween of
	 * the same kind. Type 4 runs each sub-action at once, where later ones of the same kind win.
	 * Type 5 stops all tweens and queues the sub-actions for updateActions.
	 */
	public void runAction(Action action, JsonCallback callback) {
		if (action == null) return;
		this.actionCallback = callback;
		Action[] subActions = action.actions;
		final int type = action.type;

		if(type == 0) { // move
			this.moveTo((int) action.targetX, (int) action.targetY, action.duration);

		}else if(type == 1) { // scale
			this.scaleTo(action.targetX, action.targetY, action.duration);

		}else if(type == 2) { // rotate
			this.rotateTo(action.angle, action.duration,action.targetX, action.targetY, action.loop);

		}else if(type == 3) { // fade
			this.fadeTo(action.opacity, action.duration);

		}else if(type == 4) { // run all sub actions at once
			if(subActions != null) {
				for(int i = 0; i < subActions.length; i++) {
					runAction(subActions[i], this.actionCallback);
				}
			}
		}else if(type == 5) { // run sub actions one after another
			if(subActions != null) {
				// This also drops any running sequence, so a type 5 step inside a sequence
				// replaces that sequence.
				this.resetAnimations();
				this.actions = subActions;
				this.actionIndex = 0;
			}
		}
	}
	
	public void setPosition(int x, int y) {
		if (this.x == x && this.y == y) return;
		this.x = x;
		this.y = y;
		this.invalidate();
	}
	
	public void setSize(int w, int h) {
		if (this.width == w && this.height == h) return;
		this.width = w;
		this.height = h;
		this.invalidate();
	}
	
	public void setScale(float scaleX, float scaleY) {
		if (this.scaleX == scaleX && this.scaleY == scaleY) return;
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.invalidate();
	}
	
	/**
	 * The equality check covers the center too, so changing only the center still invalidates.
	 */
	public void setRotation(int rot, float rotationCenterX, float rotationCenterY) {
		if (this.rotation == rot &&
				this.rotationCenterX == rotationCenterX &&
				this.rotationCenterY == rotationCenterY) return;
		this.rotation = rot;
		this.rotationCenterX = rotationCenterX;
		this.rotationCenterY = rotationCenterY;
		this.invalidate();
	}
	
	public void setOpacity(float opacity) {
		this.opacity = opacity;
		this.propagateChange();
	}
	
	public void invalidate() {
		this.needsRedraw = true;
		this.propagateChange();
	}
	
	/**
	 * Walks the whole parent chain to the root; an FboGroup parent is marked dirty after its own
	 * ancestors have been told.
	 */
	public void propagateChange() {
		if (this.parent != null) {
			this.parent.propagateChange();
			if (this.parent instanceof FboGroup) {
				FboGroup fbo = (FboGroup) this.parent;
				fbo.markDirty();
			}
		}
	}

	public List<SpriteNode> getChildren() {
		return null;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public void setVisible(boolean visible) {
		if (visible != this.visible) {
			this.visible = visible;
		}
	}

	public int getX() {
		return this.x;
	}
	
	public int getY() {
		return this.y;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setPivot(float pX, float pY) {
		this.pivotX = pX;
		this.pivotY = pY;
		this.invalidate();
	}
	
	/**
	 * Only ClipGroup parents add to the result. The parent's scroll is added first, then the sum
	 * is scaled by the parent's total scale: x 10, scroll 5, scale 2 and parent at 100 gives 100 +
	 * (10 + 5) * 2 = 130.
	 */
	public int getAbsoluteX() {
		int posX = this.x;
		if (this.parent instanceof ClipGroup) {
			posX = (int) ((posX + ((LayoutContainer) this.parent).scrollX) * this.parent.getTotalScaleX());
			posX += this.parent.getAbsoluteX();
		}
		return posX;
	}
	
	public int getAbsoluteY() {
		int posY = this.y;
		if (this.parent instanceof ClipGroup) {
			posY = (int) ((posY + ((LayoutContainer) this.parent).scrollY) * this.parent.getTotalScaleY());
			posY += this.parent.getAbsoluteY();
		}
		return posY;
	}
	
	/**
	 * While a move runs this returns the float position, which moves below one pixel between
	 * frames where x is truncated.
	 */
	public float getDrawX() {
		float posX = this.x;
		if (this.moveDuration > 0) {
			posX = this.moveCurX;
		}
		return posX;
	}
	
	public float getDrawY() {
		float posY = this.y;
		if (this.moveDuration > 0) {
			posY = this.moveCurY;
		}
		return posY;
	}
	
	/**
	 * The product stops at the first parent that is not a ClipGroup.
	 */
	public float getTotalScaleX() {
		float zoom = this.scaleX;
		if (this.parent instanceof ClipGroup) {
			zoom *= this.parent.getTotalScaleX();
		}
		return zoom;
	}
	
	public float getTotalScaleY() {
		float zoom = this.scaleY;
		if (this.parent instanceof ClipGroup) {
			zoom *= this.parent.getTotalScaleY();
		}
		return zoom;
	}
	
	public float getTotalOpacity() {
		float opa = this.opacity;
		if(this.parent instanceof ClipGroup) {
			opa *= this.parent.getTotalOpacity();
		}
		return opa;
	}

	/**
	 * Adding a listener also turns input back on.
	 */
	public void addTouchListener(TouchType touchType, V8Function callback, Object listenerId, V8Object listenerThis) {
		if (this.touchListeners == null) {
			this.touchListeners = new TouchListenerRegistry();
		}
		this.setInputEnabled(true);
		this.touchListeners.addListener(touchType, callback, listenerId, listenerThis);
	}
	
	public void removeTouchListener(TouchType touchType, V8Function callback) {
		if (this.touchListeners == null) return;
		
		// When removeListener returns 0 the registry is dropped and recreated by the next
		// addTouchListener.
		if (this.touchListeners.removeListener(touchType, callback) == 0) {
			this.touchListeners = null;
		}
	}
	
	public void clearTouchListeners() {
		this.touchListeners = null;
	}
	
	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}
	
	public boolean isTouchable() {
		return this.touchable;
	}
	
	public void setInputEnabled(boolean enable) {
		this.inputEnabled = enable;
	}
	
	public boolean isInputEnabled() {
		return this.inputEnabled;
	}
		
	public void setFocused(boolean focused) {
		this.focused = focused;
	}
	
	public boolean isFocused() {
		return this.focused;
	}
	
	/**
	 * Returns true when the touch lies in the node's scaled box, with edges included. A ClipGroup
	 * parent moves and scales the box into screen space; an FboGroup parent only adds its scroll.
	 * Pivot shifts the box. A rotated node turns the touch point back by the angle around its
	 * rotation center. Width 50, scale 2 and posX 100 give a box from 100 to 200.
	 */
	public boolean hitTest(int touchX, int touchY) {
		float effectX = touchX;
		float effectY = touchY;
		int posX = this.x;
		int posY = this.y;
		float zoomX = this.scaleX;
		float zoomY = this.scaleY;
		int w = this.getWidth();
		int h = this.getHeight();

		// 获取相对屏幕的坐标，对于切换之后的坐标取得已根据scale和scrool做过计算，放大后的w*h
		if (parent instanceof ClipGroup) {
			float pzx = this.parent.getTotalScaleX();
			float pzy = this.parent.getTotalScaleY();
			
			posX = (int) ((posX + ((LayoutContainer)parent).scrollX) * pzx);
			posY = (int) ((posY + ((LayoutContainer)parent).scrollY) * pzy);
			posX += this.parent.getAbsoluteX();
			posY += this.parent.getAbsoluteY();
			
			zoomX *= pzx;
			zoomY *= pzy;
		} else if (parent instanceof FboGroup) {
			posX += ((LayoutContainer)parent).scrollX;
			posY += ((LayoutContainer)parent).scrollY;
		}

		// 计算pivot的偏移
		if (this.pivotX != 0 || this.pivotY != 0) {
			posX = (int) (posX - (this.pivotX * this.width * zoomX));
			posY = (int) (posY - (this.pivotY * this.height * zoomY));
		}
						
		// 计算旋转的偏移
		int angle = this.rotation % 360;
		if (angle != 0) {
			int centerX = (int) (w * zoomX / 2) + posX;
			int centerY = (int) (h * zoomY / 2) + posY;
			if (this.rotationCenterX >= 0 || this.rotationCenterY >= 0) {
				centerX = posX + (int) (this.rotationCenterX * w * zoomX);
				centerY = posY + (int) (this.rotationCenterY * h * zoomY);
			}
			// The touch point, not the box, is rotated by the negative angle, so the upright box
			// test below still works.
			effectX = GlGeometry.getInstance().rotatePointX(touchX, touchY, centerX, centerY, -angle);
			effectY = GlGeometry.getInstance().rotatePointY(touchX, touchY, centerX, centerY, -angle);
		}

		boolean result = true;
		result = result && (posX <= effectX) && (posX + w * zoomX >= effectX);
		result = result && (posY <= effectY) && (posY + h * zoomY >= effectY);
		return result;
	}
	
	/**
	 * Returns false when no listeners are registered; otherwise the registry's result for the
	 * queued touch.
	 */
	public boolean dispatchTouch(TouchType touchType, int touchX, int touchY) {
		boolean result = false;
		if (this.touchListeners != null) {
			result = this.touchListeners.enqueueDispatch(touchType, new Point(touchX, touchY));
		}
		return result;
	}
}

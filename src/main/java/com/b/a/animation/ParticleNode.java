/*
 * Animates one of three effects chosen by setMode: mode 1 slanted streaks and mode 2 rain, both as
 * line segments kept in this node's vertices and in two ShapeNode layers, and mode 3 textured
 * particles drawn by TextureRenderer.drawParticles from a GL vertex buffer. setMode only records
 * the request; update applies it through applyMode, which runs the matching init once, then moves
 * the effect each frame through runMode. draw renders into the parent's frame buffer when the
 * parent has one and restores the previous binding afterwards. The constructor fetches the mode 3
 * image through Engine.requestFiles when ResourceStore lacks it and keeps its texture id.
 */
package com.b.a.animation;

import android.opengl.GLES20;

import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.game.engine.core.Texture;
import com.b.a.geometry.GlGeometry;
import com.b.a.geometry.ResourceStore;
import com.b.a.geometry.TextureRenderer;

import org.json.JSONObject;

public class ParticleNode extends ShapeNode{
	/**
	 * Requested by setMode and taken over by the next update.
	 */
	private int pendingMode = 0;
	/**
	 * Mode whose init has run; 0, the start value, draws nothing.
	 */
	private int currentMode = 0;
	/**
	 * Segments in modes 1 and 2, particles in mode 3; each init sets its own count.
	 */
	private int particleCount = 30;
	private String imageUrl;
	/**
	 * Extra layers moved and drawn with this node in modes 1 and 2, each with its own random
	 * segments and colour.
	 */
	private ShapeNode subShapes[] = new ShapeNode[]{new ShapeNode(), new ShapeNode()};
	/**
	 * Slant of a segment in design pixels; the animate methods divide stepX and stepY by the
	 * design size to get per-frame movement in normalised units.
	 */
	private int stepY = 0;
	private int stepX = 0;
	/**
	 * Stays -1 until the image loads, and drawParticles does nothing while it is -1.
	 */
	private int textureId = -1;
	/**
	 * GL buffer built by initParticles, -1 when none.
	 */
	private int bufferId = -1;
	private float speed = 0;
	private float spread = 0;
	private float elapsed = 0f;
	public ParticleNode(String imageUrl){
		if(imageUrl != null && imageUrl.length() > 0){
			this.imageUrl = imageUrl;
			boolean isDownloaded = ResourceStore.getInstance().hasResource(this.imageUrl);
			if(!isDownloaded){
				Engine.requestFiles(new String[]{this.imageUrl}, new JsonCallback() {
					
					@Override
					public void onComplete(JSONObject json) {
						loadTexture();
					}
				}, true);
			}else{
				loadTexture();
			}
		}
	}
	public void setMode(int mode){
		pendingMode = mode;
	}
	
	private void applyMode(){
		// Selecting the current mode again does not restart the effect. Values outside 1 to 3 set
		// up nothing, and update and draw skip them.
		if(pendingMode == currentMode){
			return;
		}
		currentMode = pendingMode;
		switch (currentMode) {
		case 1:
			initStreaks();
			break;
		case 2:
			initRain();
			break;
		case 3:
			initParticles();
			break;
		}
	}
	
	@Override
	public void update() {
		applyMode();
		if(currentMode <= 0 || currentMode > 3){
			return;
		}
		runMode();
	}
	private void runMode(){
		switch (currentMode) {
		case 1:
			animateStreaks();
			break;
		case 2:
			animateRain();
			break;
		case 3:
			animateSpin();
			break;
		}
	}
	/**
	 * Each update shifts every segment of this node and both layers by -xSpeed in x and -ySpeed in
	 * y, both normalised; stepX 4 over a 720-pixel design width, for example, gives xSpeed 4/720.
	 */
	private void animateRain(){
		float xSpeed = stepX * 1.0f / Engine.designWidth;
		float ySpeed = stepY * 1.0f / Engine.designHeight;
		int distX = Engine.designWidth / particleCount;
		for(int i = 0; i< particleCount; i++){
			// A segment whose start reached y -1 restarts at y 1 at a random x inside the
			// distX-wide column i + 1, with its end 2 * ySpeed lower and xSpeed to the left.
			if(vertices[i * 4 + 1] <= -1){
				vertices[i * 4 ] = GlGeometry.getInstance().toNormalizedX((int)((i + 1) * distX + Math.random() * distX));
				vertices[i * 4 + 2] = vertices[i * 4 ] - xSpeed;
				vertices[i * 4 + 1] = 1;
				vertices[i * 4 + 3] = 1 - ySpeed * 2;
			}else{
				vertices[i * 4 ] = vertices[i * 4 ] - xSpeed;
				vertices[i * 4 + 2] = vertices[i * 4 + 2] - xSpeed;
				vertices[i * 4 + 1] = vertices[i * 4 + 1] - ySpeed;
				vertices[i * 4 + 3] = vertices[i * 4 + 3] - ySpeed;
			}
			for(int j = 0; j < subShapes.length; j++){
				if(subShapes[j].vertices[i * 4 + 1] <= -1){
					subShapes[j].vertices[i * 4 ] = GlGeometry.getInstance().toNormalizedX((int)((i + 1 ) * distX + Math.random() * distX));
					subShapes[j].vertices[i * 4 + 2] = subShapes[j].vertices[i * 4 ] - xSpeed;
					subShapes[j].vertices[i * 4 + 1] = 1;
					subShapes[j].vertices[i * 4 + 3] = 1 - ySpeed * 2;
					
				}else{
					subShapes[j].vertices[i * 4 ]= subShapes[j].vertices[i * 4 ] - xSpeed;
					subShapes[j].vertices[i * 4 + 2] = subShapes[j].vertices[i * 4 + 2] - xSpeed;
					subShapes[j].vertices[i * 4 + 1] = subShapes[j].vertices[i * 4 + 1] - ySpeed;
					subShapes[j].vertices[i * 4 + 3] = subShapes[j].vertices[i * 4 + 3] - ySpeed;
				}
			}
		}
		// draw passes vertexBuffer, not vertices, to drawShape, so the moved coordinates are
		// copied in before drawing.
		uploadVertices();
		for(int i = 0 ; i< subShapes.length; i++){
			subShapes[i].uploadVertices();
		}
		super.update();
		for(int i = 0 ;i< subShapes.length; i++){
			subShapes[i].update();
		}
	}
	
	/**
	 * Mode 3 only advances the time handed to drawParticles, by 0.001 per update.
	 */
	private void animateSpin(){
		elapsed += 0.001f;
	}
	private void animateStreaks(){
		float xSpeed = stepX * 1.0f / Engine.designWidth;
		float ySpeed = stepY * 1.0f / Engine.designHeight;
		// distX is the pixel drop of a streak while crossing the width, e.g. 720 / 30 * 16 = 384;
		// the distY bands divide the height plus that drop, and respawns begin distX before pixel
		// y 0 so the extra span is covered.
		int distX = Engine.designWidth / stepX * stepY;
		int distY = (Engine.designHeight + distX) / particleCount;
		for(int i = 0; i< particleCount; i++){
			// Streaks respawn once their end x passes -1, starting again at x 1 with their end 8 *
			// xSpeed and 8 * ySpeed away and a random y inside band i.
			if(vertices[i * 4 + 2] <= -1){
				vertices[i * 4 ] = 1;
				vertices[i * 4 + 2] = 1 - xSpeed * 8;
				vertices[i * 4 + 1] = GlGeometry.getInstance().toNormalizedY((int)(Math.random() * distY) + i * distY - distX);
				vertices[i * 4 + 3] = vertices[i * 4 + 1] - ySpeed * 8;
			}else{
				vertices[i * 4 ] = vertices[i * 4 ] - xSpeed;
				vertices[i * 4 + 2] = vertices[i * 4 + 2] - xSpeed;
				vertices[i * 4 + 1] = vertices[i * 4 + 1] - ySpeed;
				vertices[i * 4 + 3] = vertices[i * 4 + 3] - ySpeed;
			}
			for(int j = 0; j < subShapes.length; j++){
				if(subShapes[j].vertices[i * 4 + 2] <= -1){
					subShapes[j].vertices[i * 4 ] = 1;
					subShapes[j].vertices[i * 4 + 2] = 1 - xSpeed * 8;
					subShapes[j].vertices[i * 4 + 1] = GlGeometry.getInstance().toNormalizedY((int)(Math.random() * distY) + i * distY - distX);
					subShapes[j].vertices[i * 4 + 3] = subShapes[j].vertices[i * 4 + 1] - ySpeed * 8;
				}else{
					subShapes[j].vertices[i * 4 ]= subShapes[j].vertices[i * 4 ] - xSpeed;
					subShapes[j].vertices[i * 4 + 2] = subShapes[j].vertices[i * 4 + 2] - xSpeed;
					subShapes[j].vertices[i * 4 + 1] = subShapes[j].vertices[i * 4 + 1] - ySpeed;
					subShapes[j].vertices[i * 4 + 3] = subShapes[j].vertices[i * 4 + 3] - ySpeed;
				}
			}
		}
		uploadVertices();
		for(int i = 0 ; i< subShapes.length; i++){
			subShapes[i].uploadVertices();
		}
		super.update();
		for(int i = 0 ;i< subShapes.length; i++){
			subShapes[i].update();
		}
	}
	/**
	 * Rain uses 30 segments in design pixels, one per distX-wide column at a random height, each
	 * stepY long and leaning stepX to the left; with a 720-pixel width distX is 24. Refilling the
	 * same array for each layer is harmless because drawLineStrip keeps a clone and writes
	 * normalised copies.
	 */
	private void initRain(){
		particleCount = 30;
		stepX = 4;
		stepY = 30;
		float []array = new float[particleCount * 4];
		int distX = Engine.designWidth / particleCount;
		int offsetX = (int) (Math.random() * distX);
		int y;
		for(int i = 0 ;i< particleCount; i++){
			y = (int)(Math.random() * Engine.designHeight);
			array[i * 4] = i * distX + offsetX;
			array[i * 4 + 1] = y ;
			array[i * 4 + 2] = i * distX + offsetX - stepX;
			array[i * 4 + 3] = y + stepY;
		}
		drawLineStrip(array, -1);
		int total = subShapes.length;
		for(int j = 0 ;j < total; j++){
			
			// With two layers, layer 0 gets (0 + 1 + 1) * 255 / 2 = 255 and layer 1 gets 382 &
			// 0xff = 126.
			int alpha = ((j + 1 + total / 2) * 255 / total) & 0xff;
			for(int i = 0 ;i< particleCount; i++){
				offsetX = (int) (Math.random() * distX);
				y = (int)(Math.random() * Engine.designHeight);
				array[i * 4] = i * distX + offsetX;
				array[i * 4 + 1] = y ;
				array[i * 4 + 2] = i * distX + offsetX - stepX;
				array[i * 4 + 3] = y + stepY;
			}
			// The byte fills all four channels, so 255 gives -1, the main segments' colour, and
			// 126 gives 0x7e7e7e7e.
			alpha = alpha << 24 | alpha << 16 | alpha << 8 | alpha;
			subShapes[j].drawLineStrip(array, alpha);
		}
	}
	
	/**
	 * Each of the 90 particles takes 10 random floats: three in -1 to 1, two in 1 to 2, one in 0
	 * to 1, an angle up to 2π, then values up to 20, up to 10 and 5 to 15, which drawParticles
	 * reads from the buffer.
	 */
	private void initParticles(){
		particleCount = 90;
		elapsed = 0;
		speed = 3f;
		spread = 0.5f;
		vertices = new float[particleCount * 10];
		for(int i = 0; i< particleCount; i++){
			vertices[i * 10 ] = (float)(Math.random() * 2- 1);
			vertices[i * 10 + 1] = (float)(Math.random() * 2- 1);
			vertices[i * 10 + 2] = (float)(Math.random() * 2- 1);
			vertices[i * 10 + 3] = (float)(Math.random() + 1);
			vertices[i * 10 + 4] = (float)(Math.random() + 1);
			vertices[i * 10 + 5] = (float)(Math.random());
			vertices[i * 10 + 6] = (float)(Math.random() * 2 * Math.PI);
			vertices[i * 10 + 7] = (float)(Math.random() * 20);
			vertices[i * 10 + 8] = (float)(Math.random() * 10);
			vertices[i * 10 + 9] = (float)(Math.random() * 10 + 5);
			
		}
		// uploadVertices grows vertexBuffer to these 900 floats, then the previous GL buffer, if
		// any, is deleted before its replacement is built.
		uploadVertices();
		TextureRenderer.getInstance().deleteBuffer(bufferId);
		bufferId = TextureRenderer.getInstance().createVertexBuffer(vertexBuffer, 4);
		
	}

	
	private void initStreaks(){
		particleCount = 10;
		stepX = 30;
		stepY = 16;
		float []array = new float[particleCount * 4];
		// With design height 1280 and width 720, distY is (1280 + 24) / 10 = 130, and each streak
		// runs stepX * 4 right and stepY * 4 back in y from its start.
		int distY = (Engine.designHeight + Engine.designWidth / stepX) / particleCount;
		int offsetY = (int) (Math.random() * distY);
		int x;
		for(int i = 0 ;i< particleCount; i++){
			x = (int)(Math.random() * Engine.designWidth);
			array[i * 4] = x;
			array[i * 4 + 1] = i * distY + offsetY ;
			array[i * 4 + 2] = x + stepX * 4;
			array[i * 4 + 3] = i * distY + offsetY - stepY * 4;
		}
		drawLineStrip(array, -1);
		int total = subShapes.length;
		for(int j = 0 ;j < total; j++){
			
			int alpha = ((j + 1+ total / 2) * 255 / total);
			for(int i = 0 ;i< particleCount; i++){
				offsetY = (int) (Math.random() * distY);
				x = (int)(Math.random() * Engine.designWidth);
				array[i * 4] = x;
				array[i * 4 + 1] = i * distY + offsetY ;
				array[i * 4 + 2] = x + stepX * 4;
				array[i * 4 + 3] = i * distY + offsetY - stepY * 4;
			}
			alpha = alpha << 24 | alpha << 16 | alpha << 8 | alpha;
			subShapes[j].drawLineStrip(array, alpha);
		}
	}

	@Override
	public void release() {
		super.release();
		if(subShapes != null){
			for (int i = 0; i < subShapes.length; i++) {
				subShapes[i].release();
				subShapes[i] = null;
			}
			subShapes = null;
		}
		TextureRenderer.getInstance().releaseByKey(imageUrl);
		TextureRenderer.getInstance().deleteBuffer(bufferId);
		// Resetting textureId and bufferId to -1 makes drawParticles return early.
		textureId = -1;
		bufferId = -1;
		speed = 0;
		spread = 0;
		elapsed = 0;
		imageUrl = "";
	}

	@Override
	public void draw() {
		if(currentMode <= 0 || currentMode > 3){
			return;
		}
		Texture info = null;
		if(parent !=  null){
			info = parent.getFboInfo();
		}
		// Render into the parent's frame buffer at its size. The framebuffer and viewport bound
		// before (the group's, while it draws its children) are restored below.
		int[] bound = new int[5];
		// bound[0] holds the framebuffer name and bound[1] to bound[4] the viewport x, y, width
		// and height; the parent's textureId is bound as the framebuffer.
		if(info != null){
			GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, bound, 0);
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, bound, 1);
			//set to parent frame buffer
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, info.textureId);
			GLES20.glViewport(0, 0, info.width, info.height);
		}
		//for other modes, draw as line strip
		if(currentMode != 3){
			super.draw();
			for(int i = 0 ;i < subShapes.length; i++){
				subShapes[i].draw();
			}
		}else{
			//for spin mode, draw particles
			drawParticles();
		}
		//restore the saved framebuffer and view port
		if(info != null){
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bound[0]);
			GLES20.glViewport(bound[1], bound[2], bound[3], bound[4]);
		}
	}

	private void drawParticles(){
		// Skipped while the image is still downloading or before mode 3 has built its buffer.
		if(textureId == -1 || bufferId == -1){
			return;
		}
		TextureRenderer.getInstance().drawParticles(textureId, elapsed, spread, speed, bufferId, particleCount);
	}
	
	private void loadTexture() {
		Texture info = TextureRenderer.getInstance().loadTexture(imageUrl);
		textureId = info == null ? -1 : info.textureId;
	}

}

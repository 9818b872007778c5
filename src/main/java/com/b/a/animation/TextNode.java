/*
 * A node that draws an image with a centred text label on top. It keeps a normal and an active
 * texture, loaded by URL, and shows the active one while it is focused. loadResources fetches any
 * missing files through Engine.requestFiles before loadTexture builds the textures, sizes the node
 * and reports success or failure. Each update picks the texture, lays out the label over the node,
 * and passes the node's parent to the label so the label's changes reach the same container.
 */
package com.b.a.animation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.game.engine.core.Texture;
import com.b.a.font.BitmapFont;
import com.b.a.geometry.ResourceStore;
import com.b.a.geometry.TextureRenderer;

public class TextNode extends ImageNode {
	private Texture nodeTexture = null;
	private Texture activeTexture = null;
	private String commonUrl = "";
	private String activeUrl = "";
	private boolean bitmapFont;
	
	private String text = "";			// default empty
	
	private TextLabel textRenderer;
	
	public TextNode(boolean bitmapFont) {
		super();
		this.bitmapFont = bitmapFont;
		this.textRenderer = new TextLabel(bitmapFont);
	}
	
	/**
	 * Calling again with the same URLs and text loads nothing, but still reports success unless
	 * all three are empty. An active URL equal to the common one is downloaded only once.
	 */
	public void loadResources(String commonURL, String activeURL, String text) {
		if(this.commonUrl.equals(commonURL) && this.activeUrl.equals(activeURL) && this.text.equals(text)) {
			if(commonURL.length() > 0 || activeURL.length() > 0 || text.length() > 0) this.fireSuccess();
			return;
		}
		
		this.commonUrl = commonURL;
		this.activeUrl = activeURL;
		this.setText(text);
		
		boolean commonFinish = (commonUrl.length() > 0) ? ResourceStore.getInstance().hasResource(commonUrl) : true;
		boolean activeFinish = (activeUrl.length() > 0) ? ResourceStore.getInstance().hasResource(activeUrl) : true;
		
		if(commonFinish && activeFinish) {
			this.loadTexture();
		}else {
			List<String> downloadList = new ArrayList<String>();
			if(commonUrl.length() > 0 && !ResourceStore.getInstance().hasResource(commonUrl)) {
				downloadList.add(commonUrl);
			}
			if(!commonUrl.equals(activeUrl) && activeUrl.length() > 0 && !ResourceStore.getInstance().hasResource(activeUrl)) {
				downloadList.add(activeUrl);
			}
			int len = downloadList.size();
			if(len > 0) {
				String[] list = new String[len];
				for(int i = 0; i < len; i++) {
					list[i] = downloadList.get(i);
				}
				Engine.requestFiles(list, new JsonCallback() {
					@Override
					public void onComplete(final JSONObject param) {
						if(destroyed) return;
						
						// A missing process value counts as done, and only a complete result loads
						// the textures.
						double process = param.optDouble("process", 1.0);
						if(process == 1) loadTexture();
					}
				}, false);
			}
		}
	}
	
	public void setText(String text) {
		// A null text is stored as the empty string.
		if(this.text == null || !this.text.equals(text)) {
			if(this.textRenderer != null) {
				this.text = (text == null) ? "" : text;
				this.textRenderer.setText(text);
			}
		}
	}
	
	public void setTextColor(int color) {
		if(this.textRenderer != null) this.textRenderer.setColor(color);
	}
	
	public void setFontSize(int fontSize, int lineHeight) {
		if(this.textRenderer != null) this.textRenderer.setFontSize(fontSize, lineHeight);
	}
	
	public void setLetterSpacing(int spacing) {
		if(this.textRenderer != null) this.textRenderer.setLetterSpacing(spacing);
	}
	
	@Override
	public void update() {
		if(this.activeTexture != null || this.nodeTexture != null) {
			Texture info;
			// The active texture is chosen only while Engine.focusClaimed is false, and choosing it
			// sets that flag, so other focused nodes then get nodeTexture.
			if(!Engine.focusClaimed && this.isFocused()) {
				Engine.focusClaimed = true;
				info = this.activeTexture;
			} else {
				info = this.nodeTexture;
			}
			if(info != null && this.texture != info) {
				this.setTexture(info);
				// A set zoom size stays, as loadTexture applied it.
				if(this.zoomWidth <= 0 || this.zoomHeight <= 0) {
					this.width = this.texture.width;
					this.height = this.texture.height;
				}
				this.invalidate();
			}
		}
		
		// Read before super.update, so a move that ends during this update still re-lays out the
		// label.
		boolean refreshTextPos = this.needsRedraw || this.isAnimating();
		super.update();
		
		if(textRenderer != null) {
			if(refreshTextPos || textRenderer.needsRedraw) layoutText();
			// Passing the parent on lets the label's changes reach the same container.
			if(this.parent != textRenderer.parent) textRenderer.parent = this.parent;
			textRenderer.update();
		}
	}
	
	@Override
	public void draw() {
		// Without a texture nothing is drawn, the label included.
		if(this.texture == null) return;

		super.draw();
		if(textRenderer != null) {
			textRenderer.draw();
		}		
	}

	/**
	 * Centres the label in the node: width 200 and a label 120 wide give an x offset of 40.
	 */
	private void layoutText() {
		if(this.texture == null || this.text == null || this.text.length() < 1) return;
		
		int[] size = textRenderer.measureSize();
		int offX = (getWidth() - size[0]) / 2;
		int offY = (getHeight() - size[1]) / 2;
		textRenderer.setPosition(x + offX, y + offY);
	}
	
	@Override
	public void setFlipMode(int mode) {
		super.setFlipMode(mode);
		if(textRenderer != null) textRenderer.setFlipMode(mode);
	}

	/**
	 * New textures are loaded before the old ones are released. The zoom size, when both sides are
	 * set, overrides the texture size. Success is reported if either texture loaded. Failure is
	 * reported only when none loaded and a non-empty URL was given.
	 */
	private void loadTexture() {
		Texture newCommon = TextureRenderer.getInstance().loadTexture(this.commonUrl);
		Texture newActive = TextureRenderer.getInstance().loadTexture(this.activeUrl);

		if(this.nodeTexture != null) TextureRenderer.getInstance().releaseTextureInfo(this.nodeTexture);
		if(this.activeTexture != null) TextureRenderer.getInstance().releaseTextureInfo(this.activeTexture);
		
		this.nodeTexture = newCommon;
		this.activeTexture = newActive;
		
		this.setTexture(newCommon);		// try set texture before setFlipMode
		if(this.zoomWidth > 0 && this.zoomHeight > 0) {
			this.setSize(this.zoomWidth, this.zoomHeight);
		}else {
			this.setSize((this.nodeTexture != null) ? this.nodeTexture.width : 0, (this.nodeTexture != null) ? this.nodeTexture.height : 0);
		}
		
		this.setFlipMode(this.flipMode);
		this.invalidate();
		
		if(this.nodeTexture != null || this.activeTexture != null) {
			this.fireSuccess();
		}else if((this.nodeTexture == null && this.commonUrl.length() > 0) || (this.activeTexture == null && this.activeUrl.length() > 0)) {
			this.fireFail();
		}

	}
	@Override
	public void release() {
		this.texture = null;
			
		super.release();
		if(textRenderer != null) {
			textRenderer.release();
			textRenderer = null;
		}
		
		if(this.nodeTexture != null) {
			TextureRenderer.getInstance().releaseTextureInfo(this.nodeTexture);
			this.nodeTexture = null;
		}
		if(this.activeTexture != null) {
			TextureRenderer.getInstance().releaseTextureInfo(this.activeTexture);
			this.activeTexture = null;
		}
	}
	
	/**
	 * Transparency filtering is off for the base test and restored after it, so the pixel check is
	 * done here against both textures. The touch offset becomes texture pixels: texture width 100,
	 * width 200 and scale 1 give a factor of 0.5, so 40 pixels in reads pixel 20. A visible pixel
	 * in either texture counts as a hit.
	 */
	@Override
	public boolean hitTest(int touchX, int touchY) {
		boolean tempFilter = this.isTransparencyFiltering();
		this.setTransparencyFiltering(false);
		
		boolean result = super.hitTest(touchX, touchY);
		if(result && tempFilter && this.texture != null) {
			result = false;
			
			int objX = this.getAbsoluteX();
			int objY = this.getAbsoluteY();
			float zoomX = this.texture.width / (getTotalScaleX() * this.width);
			float zoomY = this.texture.height / (getTotalScaleY() * this.height);
			if(this.nodeTexture != null) result = TextureRenderer.getInstance().isPixelVisible(this.nodeTexture.textureId, (int)((touchX - objX) * zoomX), (int)((touchY - objY) * zoomY));
			if(!result && this.activeTexture != null) result = TextureRenderer.getInstance().isPixelVisible(this.activeTexture.textureId, (int)((touchX - objX) * zoomX), (int)((touchY - objY) * zoomY));
		}
		
		if(tempFilter) this.setTransparencyFiltering(true);
		return result;
	}
	
	/**
	 * The style applies only while there is a texture and non-empty text, and is not kept for
	 * later text.
	 */
	public void setTextStyle(int style, int color) {
		if(this.texture != null && this.text != null && this.text.length() > 0) {
			this.textRenderer.setStyle(style, color);
		}
	}

	public void setFont(BitmapFont font) {
		if(this.textRenderer != null) this.textRenderer.setFont(font);
	}
}

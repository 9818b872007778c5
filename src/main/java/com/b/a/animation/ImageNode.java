/*
 * Shows one image sized to its texture. setTexturePath fetches the file through
 * Engine.requestFiles when ResourceStore lacks it, and loadTexture then swaps the texture, copies
 * its width and height and reports success or failure. A download reply is dropped if the node was
 * destroyed or the path changed again meanwhile, so only the latest path is loaded.
 */
package com.b.a.animation;

import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.b.a.geometry.ResourceStore;
import com.b.a.geometry.TextureRenderer;

import org.json.JSONObject;

public class ImageNode extends Sprite {
	public String texturePath = null;

	public void setTexturePath(final String path) {
		//path not changed, just notify
		if(path.equals(texturePath)){
			if(path.length() > 0){
				fireSuccess();
			}
			return;
		}
		texturePath = path;
		boolean done = path.length() <= 0
				|| (path.length() > 0 && ResourceStore.getInstance()
						.hasResource(texturePath));
		if (!done) {
			Engine.requestFiles(new String[] { texturePath },
					new JsonCallback() {
						@Override
						public void onComplete(JSONObject json) {
							if (destroyed) {
								return;
							}
							if (path.equals(texturePath)) {
								loadTexture();
							}
						}
					}, false);
		} else {
			loadTexture();
		}
	}

	private void loadTexture() {
		if (texture != null) {
			TextureRenderer.getInstance().releaseTextureInfo(texture);
		}
		texture = TextureRenderer.getInstance().loadTexture(texturePath);
		if (texture == null) {
			width = 0;
			height = 0;
		} else {
			width = texture.width;
			height = texture.height;
		}
		setFlipMode(flipMode);
		invalidate();
		if (texture != null) {
			fireSuccess();
		} else if (texturePath.length() > 0) {
			fireFail();
		}
	}

}
